/*
 * Saves a new name for one speaker profile, holding the busy flag during the suspend rename call
 * and dismissing only when that call reports success.
 */
package com.ixrator.card.ui3

import androidx.compose.runtime.MutableState
import com.ixrator.card.transcript.SpeakerProfileDto
import com.ixrator.card.transcript.TranscriptController

internal class SaveSpeakerNameAction(
    private val context: android.content.Context,
    private val profile: SpeakerProfileDto,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val name: MutableState<String>,
) {
    suspend fun run() {
        busy.value = true
        // Outer spaces are trimmed first, so an input of "  Host  " is sent as "Host".
        val ok = TranscriptController.renameSpeaker(
            context,
            profile.profileId,
            name.value.trim(),
        )
        busy.value = false
        Ui3Toast.show(if (ok) "已保存名字" else "保存失败，请稍后再试")
        if (ok) onDismiss()
    }
}
