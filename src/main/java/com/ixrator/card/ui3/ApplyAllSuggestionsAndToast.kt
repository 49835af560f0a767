/*
 * Applies all speaker suggestions through TranscriptController, then toasts the merged group
 * count, or a nothing-to-merge notice when it is not positive.
 */
package com.ixrator.card.ui3

import android.content.Context
import com.ixrator.card.transcript.TranscriptController

internal suspend fun applyAllSuggestionsAndToast(context: Context) {
    val n = TranscriptController.applyAllSuggestions(context)
    Ui3Toast.show(if (n > 0) "已合并 $n 组" else "没有可合并的")
}
