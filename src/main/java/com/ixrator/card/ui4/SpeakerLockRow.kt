/*
 * Renders, inside a caller's Row, a note that the speaker is locked and an Unlock text button that
 * calls lockSpeaker with false. The scope, busy state and onDismiss come from the enclosing
 * dialog: busy disables the button while the request runs, and a successful unlock closes the
 * dialog.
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
import com.ixrator.card.transcript.TranscriptController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 锁定态回显 + 解锁按钮；解锁成功后关闭对话框。 */
class SpeakerLockRow(
    private val scope: CoroutineScope,
    private val context: Context,
    private val profile: SpeakerProfileDto,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // weight exists only in RowScope, hence with(rowScope); it gives the note the leftover
        // width and pushes Unlock to the row's end.
        Text("已锁定：后台处理不会覆盖这个人物。", with(rowScope) { Modifier.weight(1f) },
        fontSize = 13.sp)
        // The click shows no ripple and is disabled while busy, which blocks duplicate requests.
        Text("解锁", Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, enabled = !busy.value) {
        scope.launch { busy.value = true; val ok = TranscriptController.lockSpeaker(context, profile.profileId, false); busy.value = false; Ui4Toast.show(if (ok) "已解锁" else "操作失败，请稍后再试"); if (ok) onDismiss() } },
        Ui4.accent, 13.sp)
    }
}
