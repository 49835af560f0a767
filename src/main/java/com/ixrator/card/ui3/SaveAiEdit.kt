/*
 * Sends the edited text for one item as "EDIT" feedback, then closes the editor by clearing
 * aiEditing and shows a toast for success or failure.
 */
package com.ixrator.card.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.TranscriptController

internal suspend fun saveAiEdit(
	context: Context,
	item: ContentItemDto,
	after: String,
	sessionId: String,
	aiEditing: MutableState<ContentItemDto?>,
) {
	val ok = TranscriptController.sendContentFeedback(context, item.id, "EDIT", after)
	// The session's list and the list of all contents are reloaded only when the feedback call
	// returned true.
	if (ok) { TranscriptController.loadAiContents(context, sessionId); TranscriptController.loadAllAiContents(context) }
	// The editor closes whether or not the feedback was accepted.
	aiEditing.value = null
	Ui3Toast.show(if (ok) { "已记录" } else { "操作失败，请稍后再试" })
}
