/*
 * Sends one feedback action with its revision for a content item, and on success reloads this
 * session's AI contents and then all AI contents, before showing a toast either way.
 */
package com.ixrator.card.ui3

import android.content.Context
import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.TranscriptController

suspend fun sendContentAction(
    context: Context,
    item: ContentItemDto,
    action: String,
    revision: String,
    sessionId: String
) {
    val ok = TranscriptController.sendContentFeedback(context, item.id, action, revision)
    if (ok) {
        TranscriptController.loadAiContents(context, sessionId)
        TranscriptController.loadAllAiContents(context)
    }
    Ui3Toast.show(if (ok) "已记录" else "操作失败，请稍后再试")
}
