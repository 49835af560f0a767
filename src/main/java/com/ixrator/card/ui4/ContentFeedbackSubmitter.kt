/*
 * Sends one feedback action for a content item at a given revision. On success it reloads this
 * session's AI contents and then all AI contents. A toast reports the outcome either way.
 */
package com.ixrator.card.ui4

import android.content.Context
import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.TranscriptController

class ContentFeedbackSubmitter(
    private val context: Context,
    private val item: ContentItemDto,
    private val action: String,
    private val revision: String,
    private val sessionId: String
) {
    suspend fun submit() {
        val ok = TranscriptController.sendContentFeedback(context, item.id, action, revision)
        // Both reloads run only when the send reports success, so a failed send triggers no
        // reload.
        if (ok) {
            TranscriptController.loadAiContents(context, sessionId)
            TranscriptController.loadAllAiContents(context)
        }
        Ui4Toast.show(if (ok) "已记录" else "操作失败，请稍后再试")
    }
}
