/*
 * Applies one suggestion by its id and toasts the outcome. A false result gets a single message
 * covering both failure and an expired suggestion.
 */
package com.ixrator.card.ui3

import android.content.Context
import com.ixrator.card.transcript.SpeakerSuggestionDto
import com.ixrator.card.transcript.TranscriptController

internal suspend fun applySuggestionAndToast(
    context: Context,
    suggestion: SpeakerSuggestionDto,
) {
    val ok = TranscriptController.applySuggestion(context, suggestion.suggestionId)
    Ui3Toast.show(if (ok) "已合并" else "合并失败或已过期")
}
