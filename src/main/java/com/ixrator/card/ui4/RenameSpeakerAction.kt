/*
 * Saves a new name for a speaker profile through TranscriptController, marks busy during the call,
 * toasts the result and dismisses only on success.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixrator.card.transcript.SpeakerProfileDto
import com.ixrator.card.transcript.TranscriptController

/** 保存去掉首尾空白的名字，成功后关闭对话框。 */
suspend fun renameSpeakerAction(
    context: Context,
    profile: SpeakerProfileDto,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
) {
    busy.value = true
    // Trimming turns input like "  Host  " into "Host" before sending it.
    val ok = TranscriptController.renameSpeaker(context, profile.profileId, name.value.trim())
    busy.value = false
    Ui4Toast.show(if (ok) "已保存名字" else "保存失败，请稍后再试")
    if (ok) onDismiss()
}
