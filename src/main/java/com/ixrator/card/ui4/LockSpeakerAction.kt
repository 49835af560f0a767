/*
 * Locks a speaker profile through TranscriptController, holds busy true during the call, toasts
 * the result, and dismisses only on success.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixrator.card.transcript.SpeakerProfileDto
import com.ixrator.card.transcript.TranscriptController

/** 锁定人物，成功后关闭对话框。 */
suspend fun lockSpeakerAction(
    context: Context,
    profile: SpeakerProfileDto,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
    busy.value = true
    val ok = TranscriptController.lockSpeaker(context, profile.profileId, true)
    busy.value = false
    Ui4Toast.show(if (ok) "已锁定" else "操作失败，请稍后再试")
    // On failure the dialog stays open, so the user can retry.
    if (ok) onDismiss()
}
