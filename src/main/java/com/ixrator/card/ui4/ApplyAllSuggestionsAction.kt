/*
 * Merges all pending speaker suggestions through TranscriptController, then shows a toast with the
 * result.
 */
package com.ixrator.card.ui4

import android.content.Context
import com.ixrator.card.transcript.TranscriptController
import kotlinx.coroutines.CoroutineScope

internal class ApplyAllSuggestionsAction(private val context: Context) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val n = TranscriptController.applyAllSuggestions(context)
        // A count of zero or less shows the nothing-to-merge toast.
        Ui4Toast.show(if (n > 0) "已合并 $n 组" else "没有可合并的")
    }
}
