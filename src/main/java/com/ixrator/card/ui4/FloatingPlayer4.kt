/*
 * Draws a floating playback card from TranscriptPlayerController's state and
 * TranscriptController's session list, and draws nothing while no session id is set. Collapsed, it
 * shows one row. Tapping the card flips a local expanded flag, which reveals a seek slider, a
 * transport row, preset speed buttons and a continuous speed slider. Every control sends its
 * action to TranscriptPlayerController. The card itself keeps only the expanded flag and the value
 * of a seek drag in progress. PlayerCtl4 is an equal-width button used by the transport row.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.PlaybackPrefs
import com.ixrator.card.db.TranscriptCacheEntity
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptFormat
import com.ixrator.card.transcript.TranscriptPlayerController

/**
 * Floating player. Collapsed it shows one row (play/pause, title with
 * sentence number and speed, expand toggle, close). Tap the card to expand
 * the seek bar, transport buttons and speed controls; tap again to collapse.
 */
@Composable
fun FloatingPlayer4(modifier: Modifier = Modifier) {
    // The context is passed to PlaybackPrefs and to the controller calls that take one (toggle,
    // seek to position, previous/next sentence).
    val context = LocalContext.current
    // The state holder is remembered once, and reading it through the delegate picks up its
    // current value on each recomposition.
    val playerState by remember { TranscriptPlayerController.state }
    val sessions by remember { TranscriptController.sessionsState }
    // This is keyed on the session id, so switching to another session recreates the flag and the
    // card starts collapsed again.
    var expanded by remember(playerState.sessionId) { mutableStateOf(false) }
    val ps = playerState
    // With no active session the composable returns here and emits no UI.
    val id = ps.sessionId ?: return

    // Session metadata can be missing, either because the list is null or because the id is not in
    // it. In that case the title falls back and the total stays 0.
    val session = sessions?.sessions?.firstOrNull { it.sessionId == id }
    // The fallback is the formatted start time, or the first 8 characters of the id if that text
    // is blank or the session is unknown. For example, id "abcdef123456" gives "abcdef12".
    val sessionTitleFallback = session
        ?.let { TranscriptFormat.formatSessionTime(it.sessionStartedAtUtcMs).ifBlank { id.take(8) } }
        ?: id.take(8)
    // A title stored in PlaybackPrefs for this id takes precedence over the fallback.
    val title = PlaybackPrefs.sessionTitle(context, id) ?: sessionTitleFallback
    val total = session?.sentenceCount ?: 0
    // This converts the zero-based index to a one-based number. Index 4 shows 5, and an index of
    // -1 becomes 0 and is then raised to 1.
    val cur = (ps.currentSentenceIndex + 1).coerceAtLeast(1)

    // The whole card is clickable without a ripple and toggles expanded. Inner clickables handle
    // their own taps, so play/pause, close and the expanded controls do not also toggle the card.
    Box(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .shadow(3.dp, RoundedCornerShape(14.dp), spotColor = Ui4.panelShadow)
            .clip(RoundedCornerShape(14.dp))
            .background(Ui4.surface)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { expanded = !expanded },
            ),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            // ── Always-visible top row: play/pause · title · sentence/speed · expand toggle · close
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The play glyph shows when paused or not playing; pause shows only while playing
                // and not paused.
                val playGlyph = if (ps.paused || !ps.playing) "▶" else "⏸"
                Box(
                    Modifier
                        .clip(androidx.compose.foundation.shape.CircleShape)
                        .background(Ui4.accent)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { TranscriptPlayerController.togglePause(context) },
                        )
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(text = playGlyph, fontSize = 16.sp, color = Color.White)
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = title,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    Text(
                        text = "第 $cur 句 · ${TranscriptFormat.speedText(ps.speed)}",
                        fontSize = 12.sp,
                        color = Ui4.muted,
                    )
                }
                // This label is only a hint; the toggling itself comes from the card's own click
                // handler.
                Text(
                    text = if (expanded) "收起 ▾" else "展开 ▴",
                    fontSize = 12.sp,
                    color = Ui4.accent,
                )
                Spacer(Modifier.width(6.dp))
                // Close calls TranscriptPlayerController.stop, which, unlike togglePause, takes no
                // context.
                Text(
                    "✕",
                    fontSize = 16.sp,
                    color = Ui4.muted,
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { TranscriptPlayerController.stop() },
                    ),
                )
            }
            if (expanded) {
                Spacer(Modifier.height(8.dp))
                // "cur / total" is shown only when the session is known and reports a positive
                // sentence count.
                Text(
                    text = if (total > 0) "第 $cur / $total 句" else "第 $cur 句",
                    fontSize = 12.sp,
                    color = Ui4.muted,
                )
                Spacer(Modifier.height(8.dp))
                // Negative totals are clamped to 0 so the slider range and the end-time label
                // never go below zero.
                val totalMs = ps.totalMs.coerceAtLeast(0L)
                // This holds the thumb position during a drag so the thumb follows the finger
                // instead of the live playback position; null means follow playback. It is
                // remembered inside the expanded branch, so collapsing discards it.
                var dragging by remember { mutableStateOf<Float?>(null) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        TranscriptFormat.formatTimeMs(ps.positionMs),
                        fontSize = 11.sp,
                        color = Ui4.muted,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The range's upper bound is at least 1, which avoids a zero-width 0..0 range.
                    // With totalMs 0 the range is 0..1 and the value is clamped into it.
                    Ui4Slider(
                        value = (dragging ?: ps.positionMs.toFloat())
                            .coerceIn(0f, totalMs.toFloat().coerceAtLeast(1f)),
                        onValueChange = { dragging = it },
                        valueRange = 0f..totalMs.toFloat().coerceAtLeast(1f),
                        onValueChangeFinished = {
                            dragging?.let { TranscriptPlayerController.seekToPosition(context, it.toLong()) }
                            dragging = null
                        },
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        TranscriptFormat.formatTimeMs(totalMs),
                        fontSize = 11.sp,
                        color = Ui4.muted,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Transport row: previous sentence, -10s, play/pause, +10s, next sentence
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PlayerCtl4("⏮", onClick = { TranscriptPlayerController.prevSentence(context) })
                    // Relative skips of ten seconds go through seekBy, which takes no context,
                    // while sentence jumps and toggling do take one.
                    PlayerCtl4("-10s", onClick = { TranscriptPlayerController.seekBy(-10_000L) })
                    PlayerCtl4(if (ps.paused || !ps.playing) "▶" else "⏸", primary = true, onClick = { TranscriptPlayerController.togglePause(context) })
                    PlayerCtl4("+10s", onClick = { TranscriptPlayerController.seekBy(10_000L) })
                    PlayerCtl4("⏭", onClick = { TranscriptPlayerController.nextSentence(context) })
                }
                Spacer(Modifier.height(8.dp))
                // 五个速度按钮（一排）
                val speedChoices = listOf(0.5f, 1.0f, 1.5f, 2.0f, 3.0f)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (s in speedChoices) {
                        // A tolerance is used instead of float equality to pick the highlighted
                        // preset. For example, a speed of 1.005 still highlights 1.0.
                        val on = kotlin.math.abs(ps.speed - s) < 0.01f
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(Ui4.RPill.dp))
                                .background(if (on) Ui4.accent else Ui4.pendingBg)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = { TranscriptPlayerController.setSpeed(s) },
                                )
                                .padding(vertical = 5.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                TranscriptFormat.speedText(s),
                                fontSize = 12.sp,
                                color = if (on) Color.White else Ui4.muted,
                                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // 倍速滑条
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("倍速", fontSize = 12.sp, color = Ui4.muted)
                    Spacer(Modifier.width(8.dp))
                    // Each move calls previewSpeed. Release commits ps.speed as read in the latest
                    // composition, so the committed value is whatever the controller's state held
                    // when the card last recomposed.
                    Ui4Slider(
                        value = ps.speed,
                        onValueChange = { TranscriptPlayerController.previewSpeed(it) },
                        valueRange = 0.5f..3.0f,
                        valueSteps = 0,
                        onValueChangeFinished = { TranscriptPlayerController.setSpeed(ps.speed) },
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    // The label shows the same ps.speed the slider reads, so it updates as the
                    // preview changes state.
                    Text(TranscriptFormat.speedText(ps.speed), fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * As a RowScope extension it can use weight(1f), giving the five transport buttons equal widths.
 * The primary button gets a different background, a larger bold glyph and less vertical padding
 * (2dp against 8dp), which offsets its bigger font in the row's height.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.PlayerCtl4(
    label: String,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(if (primary) Ui4.processingBg else Ui4.pendingBg)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = if (primary) 2.dp else 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            fontSize = if (primary) 22.sp else 13.sp,
            color = if (primary) Ui4.accent else Ui4.text,
            fontWeight = if (primary) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}
