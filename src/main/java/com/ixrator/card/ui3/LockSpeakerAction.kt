/*
 * Runs the lock request for one speaker profile by setting the shared busy flag, awaiting
 * TranscriptController.lockSpeaker with true, then clearing the flag and toasting the result.
 */
package com.ixrator.card.ui3

import androidx.compose.runtime.MutableState
import com.ixrator.card.transcript.SpeakerProfileDto
import com.ixrator.card.transcript.TranscriptController

internal class LockSpeakerAction(
    private val context: android.content.Context,
    private val profile: SpeakerProfileDto,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        busy.value = true
        val ok = TranscriptController.lockSpeaker(
            context,
            profile.profileId,
            true,
        )
        busy.value = false
        Ui3Toast.show(if (ok) "已锁定" else "操作失败，请稍后再试")
        // Dismissal waits for success, so a failed lock leaves the dialog open to retry.
        if (ok) onDismiss()
    }
}
