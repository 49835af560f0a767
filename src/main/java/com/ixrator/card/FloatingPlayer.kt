/*
 * Draws a collapsible playback card for the session currently held by TranscriptPlayerController,
 * reading its state and TranscriptController's session list, and sends playback taps back to the
 * player controller. When collapsed, a header row shows play/pause, the title, the sentence number
 * with speed, and close, and tapping the card toggles expansion. When expanded, it adds a seek
 * slider that only seeks on release, five step controls, speed preset chips, and a speed slider
 * that previews while dragging and commits on release. Expansion is remembered per session id, and
 * nothing is drawn while no session id is set.
 */
package com.ixrator.card

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptFormat
import com.ixrator.card.transcript.TranscriptPlayerController
import com.ixrator.card.ui2.Ui2
import kotlin.math.abs

// 播放器：折叠=标题+句号/倍速+播放/暂停+关闭；展开=进度条+控制器(上下句/快进退/播放暂停)+
// 速度预设(.5/1/1.5/2/3)+倍速滑条。
@Composable
fun FloatingPlayer(modifier: Modifier = Modifier) {
    val st by TranscriptPlayerController.state
    val sessions by TranscriptController.sessionsState
    // Returning here when there is no session means the card takes no space and no later state is
    // read.
    val sessionId = st.sessionId ?: return
    val context = LocalContext.current
    // Keyed on sessionId, so switching to another session starts the card collapsed again.
    var expanded by remember(sessionId) { mutableStateOf(false) }

    // The session is looked up in the list only for its start time, and a null list or a missing
    // id both fall through to the id prefix.
    val session = sessions?.sessions?.firstOrNull { it.sessionId == sessionId }
    val fallbackTitle = session?.let {
        // A blank formatted time also falls back to the first 8 characters of the id, so the title
        // is never empty.
        TranscriptFormat.formatSessionTime(it.sessionStartedAtUtcMs).ifBlank { sessionId.take(8) }
    } ?: sessionId.take(8)
    // A title saved in PlaybackPrefs wins over the derived one whenever it is non-null.
    val title = PlaybackPrefs.sessionTitle(context, sessionId) ?: fallbackTitle
    // The index is zero-based, so index 0 shows sentence 1, and a negative index such as -1 is
    // clamped to show 1 as well.
    val sentenceNo = (st.currentSentenceIndex + 1).coerceAtLeast(1)

    // Inner clickables (play, close, controls, chips) handle their own taps, so only taps
    // elsewhere on the card toggle expansion.
    Card(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clickable { expanded = !expanded },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Ui2.surface)
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.clickable { TranscriptPlayerController.togglePause(context) },
                    shape = RoundedCornerShape(50),
                    color = Ui2.accent
                ) {
                    // The pause glyph shows only when playing and not paused, so a stopped or
                    // paused player both show play.
                    Text(
                        if (st.playing && !st.paused) "⏸" else "▶",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text("第 $sentenceNo 句 · ${TranscriptFormat.speedText(st.speed)}", color = Ui2.muted, fontSize = 12.sp)
                }
                // This label is plain text with no click handler, so tapping it reaches the card's
                // toggle.
                Text(if (expanded) "收起 ▾" else "展开 ▴", color = Ui2.accent, fontSize = 12.sp)
                Spacer(Modifier.width(6.dp))
                Text("✕", modifier = Modifier.clickable { TranscriptPlayerController.stop() }, color = Ui2.muted, fontSize = 16.sp)
            }
            if (expanded) {
                Spacer(Modifier.height(8.dp))
                // A negative total is treated as 0 for both the range and the right-hand time
                // label.
                val rawTotal = st.totalMs.coerceAtLeast(0L)
                // 拖动中的位置；松手后才真正跳转
                var dragPos by remember { mutableStateOf<Float?>(null) }
                // The range floor of 1 keeps the slider range from collapsing to 0f..0f, so a
                // total of 0 gives the range 0..1 with the thumb at 0.
                val maxPos = rawTotal.toFloat().coerceAtLeast(1f)
                // While dragging, the thumb follows dragPos and ignores incoming positions, and
                // clamping keeps an overshooting position inside the range, e.g. position 5000
                // with total 4000 draws at 4000.
                val pos = (dragPos ?: st.positionMs.toFloat()).coerceIn(0f, maxPos)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This label keeps showing the real playback position during a drag, not the
                    // thumb position.
                    Text(TranscriptFormat.formatTimeMs(st.positionMs), color = Ui2.muted, fontSize = 11.sp)
                    Spacer(Modifier.width(8.dp))
                    Slider(
                        value = pos,
                        onValueChange = { dragPos = it },
                        modifier = Modifier.weight(1f),
                        valueRange = 0f..maxPos,
                        onValueChangeFinished = {
                            dragPos?.let { TranscriptPlayerController.seekToPosition(context, it.toLong()) }
                            dragPos = null
                        },
                        colors = SliderDefaults.colors(
                            thumbColor = Ui2.accent,
                            activeTrackColor = Ui2.accent,
                            inactiveTrackColor = Ui2.border
                        )
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(TranscriptFormat.formatTimeMs(rawTotal), color = Ui2.muted, fontSize = 11.sp)
                }
                Spacer(Modifier.height(8.dp))
                // Each control gets an equal-weight slot, and the ±10s jumps are in milliseconds
                // and, unlike the sentence steps, take no context.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PlayerCtl("⏮", false) { TranscriptPlayerController.prevSentence(context) }
                    PlayerCtl("-10s", false) { TranscriptPlayerController.seekBy(-10_000L) }
                    PlayerCtl(if (st.playing && !st.paused) "⏸" else "▶", true) { TranscriptPlayerController.togglePause(context) }
                    PlayerCtl("+10s", false) { TranscriptPlayerController.seekBy(10_000L) }
                    PlayerCtl("⏭", false) { TranscriptPlayerController.nextSentence(context) }
                }
                Spacer(Modifier.height(8.dp))
                // 速度预设：单击切换倍速，每档占等宽一份。
                val speedPresets = listOf(0.5f, 1f, 1.5f, 2f, 3f)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    speedPresets.forEach { speed ->
                        val active = abs(st.speed - speed) < 0.01f
                        Box(
                            Modifier.weight(1f).clip(RoundedCornerShape(999.dp))
                                .background(if (active) Ui2.accent else Ui2.pendingBg)
                                .clickable { TranscriptPlayerController.setSpeed(speed) }
                                .padding(vertical = 5.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                TranscriptFormat.speedText(speed),
                                color = if (active) Color.White else Ui2.muted,
                                fontSize = 12.sp,
                                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("倍速", color = Ui2.muted, fontSize = 12.sp)
                    Spacer(Modifier.width(8.dp))
                    // With steps = 9 the range 0.5..3 has 11 stops spaced 0.25 apart, which
                    // include all five preset speeds.
                    Slider(
                        value = st.speed,
                        onValueChange = { TranscriptPlayerController.previewSpeed(it) },
                        modifier = Modifier.weight(1f),
                        valueRange = 0.5f..3f,
                        steps = 9,
                        onValueChangeFinished = { TranscriptPlayerController.setSpeed(st.speed) },
                        colors = SliderDefaults.colors(
                            thumbColor = Ui2.accent,
                            activeTrackColor = Ui2.accent,
                            inactiveTrackColor = Ui2.border
                        )
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(TranscriptFormat.speedText(st.speed), fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Fills one equal share of the enclosing Row, and the primary style swaps to a larger bold accent
 * glyph with less vertical padding.
 */
@Composable
private fun RowScope.PlayerCtl(label: String, primary: Boolean = false, onClick: () -> Unit) {
    // Padding comes after clickable in the chain, so the 2dp band is still part of the tap area.
    Surface(
        modifier = Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 2.dp),
        shape = RoundedCornerShape(8.dp),
        color = if (primary) Ui2.processingBg else Ui2.pendingBg
    ) {
        Text(
            label,
            modifier = Modifier.padding(vertical = if (primary) 2.dp else 8.dp),
            color = if (primary) Ui2.accent else Ui2.text,
            fontSize = if (primary) 22.sp else 13.sp,
            fontWeight = if (primary) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}
