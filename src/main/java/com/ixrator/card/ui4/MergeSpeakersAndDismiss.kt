/*
 * Merges one speaker profile into another and reports the result with a toast.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixrator.card.transcript.SpeakerProfileDto
import com.ixrator.card.transcript.TranscriptController

private suspend fun mergeSpeakersAndDismiss(
    context: Context,
    target: SpeakerProfileDto,
    profile: SpeakerProfileDto,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
    // The busy flag is set around the merge call so that controls reading it stay disabled while
    // the merge runs.
    busy.value = true
    val ok = TranscriptController.mergeSpeakers(context, listOf(target.profileId, profile.profileId))
    busy.value = false
    Ui4Toast.show(if (ok) "已合并到 ${target.displayLabel}" else "合并失败，请稍后再试")
    // The dialog is dismissed only on success, so after a failure the user stays in place and can
    // retry.
    if (ok) onDismiss()
}
