/*
 * Composable row in the manage-speaker dialog that offers to lock an unlocked speaker profile. It
 * shows a notice that the profile is unlocked, meaning background processing may update this
 * person, next to a tappable "lock" label. A tap launches lockSpeakerAction on the caller's scope,
 * passing the shared busy state and the onDismiss callback.
 */
package com.ixrator.card.ui4

import android.content.Context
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ManageSpeakerDialogLockRow(
    private val scope: CoroutineScope,
    private val context: Context,
    private val profile: SpeakerProfileDto,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        with(rowScope) {
            // The weight of 1f lets the notice fill the leftover width, so the lock label stays at
            // the row's end.
            Text("未锁定：后台处理可能会更新这个人物。", fontSize = 13.sp, modifier = Modifier.weight(1f))
        }
        Text(
            "锁定",
            color = Ui4.accent,
            fontSize = 13.sp,
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = !busy.value,
            ) { scope.launch { lockSpeakerAction(context, profile, onDismiss, busy) } },
        )
    }
}
