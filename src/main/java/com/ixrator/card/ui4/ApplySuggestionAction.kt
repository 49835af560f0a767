/*
 * Applies a single speaker suggestion, identified by its suggestionId, through
 * TranscriptController and reports the outcome in a toast.
 */
package com.ixrator.card.ui4

import android.content.Context
import com.ixrator.card.transcript.SpeakerSuggestionDto
import com.ixrator.card.transcript.TranscriptController
import kotlinx.coroutines.CoroutineScope

internal class ApplySuggestionAction(
    private val context: Context,
    private val sugg: SpeakerSuggestionDto
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ok = TranscriptController.applySuggestion(context, sugg.suggestionId)
        // A false result covers both a failed merge and an expired suggestion, so one message
        // serves both.
        Ui4Toast.show(if (ok) "已合并" else "合并失败或已过期")
    }
}
