package com.ixrator.card.ui2

import android.content.Context
import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.TranscriptController

// Sends feedback for a content item and, on success, reloads the AI contents before reporting the result.
internal suspend fun submitContentFeedback(
    context: Context,
    item: ContentItemDto,
    action: String,
    revision: String,
    sessionId: String?,
) {
    val ok = TranscriptController.sendContentFeedback(context, item.id, action, revision)
    // On failure nothing is reloaded, so the shown contents stay as they were.
    if (!ok) {
        Ui2Toast.show("操作失败，请稍后再试")
        return
    }
    // Both reloads run before the success toast is shown.
    if (sessionId != null) TranscriptController.loadAiContents(context, sessionId)
    TranscriptController.loadAllAiContents(context)
    Ui2Toast.show(if (ok) "已记录" else "操作失败，请稍后再试")
}
