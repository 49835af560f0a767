/*
 * Composable row body that shows a notice that the profile is unlocked and a tappable lock label
 * after it. The notice takes weight 1f, so the lock label keeps its natural width at the end of
 * the row. Tapping launches LockSpeakerAction in the given coroutine scope with the context,
 * profile, dismiss callback and the busy state shared with the caller. The label does not accept
 * taps while busy holds true.
 */
package com.ixrator.card.ui3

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

private class LockSpeakerRowContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val profile: SpeakerProfileDto,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) = with(rowScope) {
            Text(
                text = "未锁定：后台处理可能会更新这个人物。",
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
            )
            // Read during composition, so a change to busy recomposes the row and toggles whether
            // taps are accepted.
            val enabled = !busy.value
            val source = remember { MutableInteractionSource() }
            // Keyed on scope, context, profile and onDismiss, so clickable receives the same
            // lambda instance until one of those changes.
            val onLock = remember(scope, context, profile, onDismiss) {
                {
                    scope.launch {
                        LockSpeakerAction(context, profile, onDismiss, busy).run()
                    }
                    // Returning Unit makes the lambda a () -> Unit for onClick instead of yielding
                    // the launched Job.
                    Unit
                }
            }
            // Plain clickable text without ripple indication.
            Text(
                text = "锁定",
                modifier = Modifier.clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = enabled,
                    onClick = onLock,
                ),
                color = Ui3.accent,
                fontSize = 13.sp,
            )
    }
}
