package com.ixrator.card.transcript

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Player bar: a card with the pause and stop buttons, the speed text,
// the speed slider and the notice or hint text.
@Composable
private fun TranscriptPlayerBar(
    playerState: TranscriptPlayerController.PlayerUiState,
    sessionId: String,
    onTogglePause: () -> Unit,
    onStop: () -> Unit,
    onSpeed: (Float) -> Unit,
    onSpeedPreview: (Float) -> Unit,
) {
    // The controls only work for the session that is currently playing.
    val active = playerState.sessionId == sessionId
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = onTogglePause, enabled = active) {
                    // The resume label shows only while this session is active and paused; an
                    // inactive bar always shows the pause label.
                    Text(if (active && playerState.isPaused) "继续" else "暂停")
                }
                Spacer(Modifier.width(8.dp))
                Button(onClick = onStop, enabled = active) {
                    Text("停止")
                }
                // The weighted spacer pushes the speed text to the right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    "倍速 " + TranscriptFormat.speedText(playerState.speed),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The slider shows playerState.speed, which onSpeedPreview updates while dragging. The
            // finish callback is re-remembered whenever playerState changes, so it commits the
            // latest previewed speed rather than the value from when it was first created. Keep
            // valueRange in step with the 0.5x~3x range in the hint text.
            Slider(
                value = playerState.speed,
                onValueChange = onSpeedPreview,
                enabled = active,
                valueRange = 0.5f..3f,
                // Commits the previewed speed once the drag ends.
                onValueChangeFinished = remember(onSpeed, playerState) { { onSpeed(playerState.speed) } },
            )
            // A notice belongs to the playing session, so another session's bar never shows it.
            if (active && playerState.notice != null) {
                Text(
                    playerState.notice!!,
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                )
            }
            // The hint appears only when this session is not playing, so it never sits beside a
            // notice.
            if (!active) {
                Text(
                    "点任意一句播放（0.5x~3x 倍速）；长按句子复制；点“✎ 修改这句话”改错字",
                    modifier = Modifier.padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
