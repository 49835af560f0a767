/*
 * Draws the record button and, whenever the machine is not STOPPED, a control panel above it, both
 * read from RecordingController's Compose state. Most taps dispatch an event and hand its side
 * effects to MicrophoneForegroundService.run, the same path the service uses to start, stop or
 * refresh itself. Manual start and stop go to the service instance directly. The panel shows a
 * timer that ticks each second, a ring filled by the last capture RMS, and buttons whose enabled
 * state comes from the ui flags.
 */
package com.ixrator.card

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.ui4.Ui4
import kotlinx.coroutines.delay

/**
 * The record button (idle: red with white text; recording: white with a red ring) and, while the
 * service runs, the recording panel above it: VAD ring, timer, pause/resume and manual/stop.
 * The caller places it, at the bottom right of the page.
 */
@Composable
fun RecordingPanel(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val ui by RecordingController.uiStateState
    val metrics by RecordingController.captureMetricsState
    // Every event sent from the panel goes through this, so the side effects returned by dispatch
    // always reach the service.
    val send = { event: RecordingEvent -> MicrophoneForegroundService.run(context, RecordingController.dispatch(event)) }
    // Any status other than STOPPED counts as active, including paused, sleeping and error, so the
    // panel stays open and the big button stops.
    val active = ui.status != RecordingStatus.STOPPED

    Column(modifier, horizontalAlignment = Alignment.End) {
        if (active) {
            // The timer counts from the moment the panel opened.
            val since = remember { System.currentTimeMillis() }
            var now by remember { mutableLongStateOf(since) }
            // Keyed on Unit, the loop runs while the panel is composed and is cancelled when the
            // panel leaves composition.
            LaunchedEffect(Unit) { while (true) { now = System.currentTimeMillis(); delay(1_000) } }
            // A voice level of RMS 0.2 or more fills the ring.
            val level by animateFloatAsState((metrics.lastRms / 0.2f).coerceIn(0f, 1f), label = "vad")
            Column(
                Modifier.width(236.dp).shadow(8.dp, RoundedCornerShape(Ui4.RPanel.dp), ambientColor = Ui4.panelShadow)
                    .clip(RoundedCornerShape(Ui4.RPanel.dp)).background(Ui4.surface).padding(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Canvas(Modifier.size(40.dp)) {
                        val r = size.minDimension / 2
                        // For example, RMS 0.1 gives level 0.5: the halo has alpha 0.09 and radius
                        // 0.8 r, and the arc sweeps 180 degrees.
                        drawCircle(Ui4.red.copy(alpha = 0.18f * level), radius = r * (0.6f + 0.4f * level))
                        drawCircle(Ui4.SliderTrack, radius = r - 3.dp.toPx(), style = Stroke(3.dp.toPx()))
                        // The arc's box is inset 3 dp on each side, so it lies on the grey track
                        // drawn at r minus 3 dp. It starts at -90 degrees, the top.
                        drawArc(Ui4.red, -90f, 360f * level, false, style = Stroke(3.dp.toPx()),
                            topLeft = androidx.compose.ui.geometry.Offset(3.dp.toPx(), 3.dp.toPx()),
                            size = androidx.compose.ui.geometry.Size(size.width - 6.dp.toPx(), size.height - 6.dp.toPx()))
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(formatDuration(now - since), color = Ui4.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        Text(ui.title, color = Ui4.muted, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Exactly one of resume, start or pause is shown, and resume takes priority
                    // when both canResume and canStart hold.
                    if (ui.canResume) {
                        PanelButton("继续", Ui4.MiniBtnBg, Ui4.text) { send(RecordingEvent.ResumeRequested) }
                    } else if (ui.canStart) {
                        // Sleeping, yielded, preempted or failed: listening starts again at once.
                        PanelButton("开启监听", Ui4.MiniBtnBg, Ui4.text) { send(RecordingEvent.StartRequested) }
                    } else {
                        // Pause is shown greyed out and ignores taps while canPause is false.
                        PanelButton("暂停", Ui4.MiniBtnBg, Ui4.text, ui.canPause) { send(RecordingEvent.PauseRequested) }
                    }
                    // While a manual recording can be stopped, the manual button is replaced by a
                    // stop button in the failure colours.
                    if (ui.canStopManual) {
                        PanelButton("停止", Ui4.FailedBg, Ui4.red) { MicrophoneForegroundService.stopManualRecording() }
                    } else {
                        PanelButton("手动", Ui4.MiniBtnBg, Ui4.text, ui.canStartManual) { MicrophoneForegroundService.startManualRecording() }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        Box(
            Modifier.size(64.dp).shadow(6.dp, CircleShape).clip(CircleShape)
                .background(if (active) Ui4.surface else Ui4.red)
                .border(if (active) 3.dp else 0.dp, if (active) Ui4.red else Color.Transparent, CircleShape)
                .clickable { send(if (active) RecordingEvent.StopRequested else RecordingEvent.StartRequested) },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (active) "停止" else "录音", color = if (active) Ui4.red else Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun PanelButton(label: String, bg: Color, fg: Color, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(Ui4.RPill.dp)).background(bg).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
    ) {
        Text(label, color = if (enabled) fg else Ui4.muted, fontSize = 14.sp)
    }
}
