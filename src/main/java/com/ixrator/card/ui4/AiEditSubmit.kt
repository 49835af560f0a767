/*
 * Sends EDIT feedback with the edited text and, on success, reloads the session's and the full AI
 * content lists before closing the editor and showing a toast.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.TranscriptController

internal suspend fun submitAiEdit(
    context: Context,
    item: ContentItemDto,
    after: String,
    sessionId: String,
    aiEditing: MutableState<ContentItemDto?>
) {
    val ok = TranscriptController.sendContentFeedback(context, item.id, "EDIT", after)
    if (!ok) {
        aiEditing.value = null
        Ui4Toast.show(if (ok) "已记录" else "操作失败，请稍后再试")
        return
    }
    // Reload this session's AI contents and the full list so the edit shows up everywhere
    TranscriptController.loadAiContents(context, sessionId)
    TranscriptController.loadAllAiContents(context)
    // The editor is cleared only after both reloads finish, so it stays open while the lists
    // refresh.
    aiEditing.value = null
    Ui4Toast.show(if (ok) "已记录" else "操作失败，请稍后再试")
}
