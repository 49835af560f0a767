/*
 * Draws a bottom playback bar for the current transcript session, reading player state from
 * TranscriptPlayerController and the session list from TranscriptController. Each button, chip or
 * slider sends its action back to TranscriptPlayerController and does not change playback itself.
 * When no session id is set, nothing is drawn; otherwise a tap on the card flips a local expanded
 * flag that shows a seek slider, a five-button control row, speed chips and a speed slider. The
 * seek slider keeps its drag value locally and seeks only on release. The speed slider previews on
 * every move and commits on release.
 */
package com.ixrator.card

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
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptFormat
import com.ixrator.card.transcript.TranscriptPlayerController
import com.ixrator.card.ui3.Ui3
import com.ixrator.card.ui4.Ui4Slider
import kotlin.math.abs

/**
 * 主界面底部常驻播放条。
 *
 * 点击卡片在收起 ↔ 展开之间切换（收起时展示播放钮 + 标题 + 句号/倍速 + 停止）；
 * 展开后显示进度条、控制按钮行与倍速选择。
 * 拖动进度条仅本地预览，松手才定位；拖动倍速条时预览，松手才提交。
 */
@Composable
fun FloatingPlayer3(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Wrapping the controller's state in remember keeps one state object across recompositions,
    // and reading it through by makes the bar recompose whenever playback state changes.
    val playerState by remember { TranscriptPlayerController.state }
    val sessions by remember { TranscriptController.sessionsState }

    // 切换 session 时重置为收起
    val sessionIdKey = playerState.sessionId
    var expanded by remember(sessionIdKey) { mutableStateOf(false) }

    val st = playerState
    val sessionId = st.sessionId
    // With no session id the bar emits nothing and takes no space, though the expanded flag above
    // stays remembered.
    if (sessionId == null) return

    // The session list may be null or may not yet contain this id; both cases fall back to the
    // first 8 characters of the id as the title.
    val session = sessions?.sessions?.firstOrNull { it.sessionId == sessionId }
    val defaultTitle = if (session != null) {
        val startTime = TranscriptFormat.formatSessionTime(session.sessionStartedAtUtcMs)
        // A blank formatted start time also falls back to the id prefix, so the title is never
        // empty while the id is not.
        startTime.ifBlank { sessionId.take(8) }
    } else {
        sessionId.take(8)
    }
    // A non-null title stored in PlaybackPrefs for this session wins over the derived default.
    val title = PlaybackPrefs.sessionTitle(context, sessionId) ?: defaultTitle
    // The sentence index is zero-based; adding 1 gives the label, and the floor maps -1 or lower
    // to 1, e.g. -1 gives 0 and then 1, while 4 gives 5.
    val sentenceIndexDisplay = (st.currentSentenceIndex + 1).coerceAtLeast(1)

    // Interaction sources are remembered so each clickable keeps the same source across
    // recompositions; indication = null turns off the press ripple.
    val stopInteraction = remember { MutableInteractionSource() }
    val playInteraction = remember { MutableInteractionSource() }

    // Inner clickables such as play and stop take their taps first, so those taps do not also flip
    // expanded; taps anywhere else on the card do.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .shadow(elevation = 3.dp, shape = RoundedCornerShape(14.dp), spotColor = Ui3.panelShadow)
            .clip(RoundedCornerShape(14.dp))
            .background(Ui3.surface)
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                expanded = !expanded
            }
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            // 单行：左侧 mini 播放按钮 + 标题 + 句号 + 收起/展开/停止
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Ui3.accent)
                        .clickable(indication = null, interactionSource = playInteraction) {
                            TranscriptPlayerController.togglePause(context)
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    // The pause glyph shows only while playing and not paused; a stopped or paused
                    // player shows the play glyph.
                    Text(
                        if (st.playing && !st.paused) "\u23f8" else "\u25b6",
                        fontSize = 16.sp,
                        color = Color.White
                    )
                }
                Spacer(Modifier.width(10.dp))
                // Weight 1 gives the title column whatever width is left, so the expand label and
                // stop button keep their size, and maxLines = 1 keeps long titles to one line.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        title,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    Text(
                        "第 $sentenceIndexDisplay 句 · ${TranscriptFormat.speedText(st.speed)}",
                        fontSize = 12.sp,
                        color = Ui3.muted
                    )
                }
                // This label has no click handler of its own; tapping it reaches the card's
                // toggle.
                Text(
                    if (expanded) "收起 \u25be" else "展开 \u25b4",
                    fontSize = 12.sp,
                    color = Ui3.accent
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "\u2715",
                    modifier = Modifier.clickable(indication = null, interactionSource = stopInteraction) {
                        TranscriptPlayerController.stop()
                    },
                    color = Ui3.muted,
                    fontSize = 16.sp
                )
            }

            if (expanded) {
                Spacer(Modifier.height(8.dp))
                // 进度/定位条
                var dragPos by remember { mutableStateOf<Float?>(null) }
                val total = st.totalMs.coerceAtLeast(0)
                // The range is floored at 1 so it is never empty; with totalMs 0 the range is 0..1
                // and the thumb sits at 0.
                val maxRange = total.toFloat().coerceAtLeast(1f)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The left time label always shows the live position, not the dragged value.
                    Text(
                        TranscriptFormat.formatTimeMs(st.positionMs),
                        fontSize = 11.sp,
                        color = Ui3.muted
                    )
                    Spacer(Modifier.width(8.dp))
                    Ui4Slider(
                        value = (dragPos ?: st.positionMs.toFloat()).coerceIn(0f, maxRange),
                        onValueChange = { dragPos = it },
                        valueRange = 0f..maxRange,
                        onValueChangeFinished = {
                            dragPos?.let { TranscriptPlayerController.seekToPosition(context, it.toLong()) }
                            dragPos = null
                        },
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        TranscriptFormat.formatTimeMs(total),
                        fontSize = 11.sp,
                        color = Ui3.muted
                    )
                }
                Spacer(Modifier.height(8.dp))

                // 控制按钮行（上 / -10s / 播放 / +10s / 下）
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Sentence stepping and play/pause pass the context, while the ±10 s seeks
                    // pass only a millisecond offset.
                    PlayerCtl3("\u23ee") {
                        TranscriptPlayerController.prevSentence(context)
                    }
                    PlayerCtl3("-10s") {
                        TranscriptPlayerController.seekBy(-10000L)
                    }
                    PlayerCtl3(if (st.playing && !st.paused) "\u23f8" else "\u25b6", primary = true) {
                        TranscriptPlayerController.togglePause(context)
                    }
                    PlayerCtl3("+10s") {
                        TranscriptPlayerController.seekBy(10000L)
                    }
                    PlayerCtl3("\u23ed") {
                        TranscriptPlayerController.nextSentence(context)
                    }
                }

                Spacer(Modifier.height(8.dp))

                // 倍速快捷按钮行
                val rateChoices = listOf(0.5f, 1.0f, 1.5f, 2.0f, 3.0f)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    for (speed in rateChoices) {
                        // A chip is active when the current speed is within 0.01 of it, so 1.4999
                        // still lights 1.5; a speed such as 1.25 lights no chip.
                        val active = abs(st.speed - speed) < 0.01f
                        val chipInteraction = remember { MutableInteractionSource() }
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(Ui3.RPill.dp))
                                .background(if (active) Ui3.accent else Ui3.pendingBg)
                                .clickable(indication = null, interactionSource = chipInteraction) {
                                    // A chip commits its rate directly, without a preview step.
                                    TranscriptPlayerController.setSpeed(speed)
                                }
                                .padding(vertical = 5.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                TranscriptFormat.speedText(speed),
                                fontSize = 12.sp,
                                color = if (active) Color.White else Ui3.muted,
                                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("倍速", fontSize = 12.sp, color = Ui3.muted)
                    Spacer(Modifier.width(8.dp))
                    // Range 0.5 to 3.0 with 9 steps gives 10 intervals of 0.25, so the thumb snaps
                    // to 0.5, 0.75 and so on up to 3.0.
                    Ui4Slider(
                        value = st.speed,
                        onValueChange = { speed ->
                            TranscriptPlayerController.previewSpeed(speed)
                        },
                        valueRange = 0.5f..3.0f,
                        steps = 9,
                        onValueChangeFinished = {
                            TranscriptPlayerController.setSpeed(st.speed)
                        },
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        TranscriptFormat.speedText(st.speed),
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * The RowScope receiver lets weight(1f) split the row equally among the five buttons; the primary
 * button gets a 22sp bold accent label with only 2dp vertical padding, against 13sp and 8dp for
 * the others, so the row stays close to one height.
 */
@Composable
private fun RowScope.PlayerCtl3(
    label: String,
    primary: Boolean = false,
    onClick: () -> Unit
) {
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(if (primary) Ui3.processingBg else Ui3.pendingBg)
            .clickable(indication = null, interactionSource = interaction, onClick = onClick)
            .padding(vertical = if (primary) 2.dp else 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            fontSize = if (primary) 22.sp else 13.sp,
            fontWeight = if (primary) FontWeight.Bold else FontWeight.Normal,
            color = if (primary) Ui3.accent else Ui3.text,
            textAlign = TextAlign.Center
        )
    }
}
