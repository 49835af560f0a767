/*
 * Draws the row for a locked speaker: a note that background processing will not overwrite this
 * person, and an unlock link. Tapping the link runs the LockSpeakerAction flow with false instead
 * of true, under the same busy flag that disables the link.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.SpeakerProfileDto
import com.ixrator.card.transcript.TranscriptController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SpeakerLockRowContent(
    private val scope: CoroutineScope,
    private val context: android.content.Context,
    private val profile: SpeakerProfileDto,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // weight(1f) gives the note the row's leftover width and pushes the unlock link to the
        // end.
        Text(
            "已锁定：后台处理不会覆盖这个人物。",
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
        )
        // The interaction source is remembered so it survives recomposition, and a null indication
        // means taps show no ripple.
        val src = remember { MutableInteractionSource() }
        Text(
            text = "解锁",
            color = Ui3.accent,
            fontSize = 13.sp,
            modifier = Modifier.clickable(
                interactionSource = src,
                indication = null,
                enabled = !busy.value,
            ) {
                // The click callback cannot suspend, so the request runs in the caller's scope.
                scope.launch {
                    busy.value = true
                    val ok = TranscriptController.lockSpeaker(
                        context,
                        profile.profileId,
                        false,
                    )
                    busy.value = false
                    Ui3Toast.show(if (ok) "已解锁" else "操作失败，请稍后再试")
                    if (ok) onDismiss()
                }
            },
        )
    }
}
