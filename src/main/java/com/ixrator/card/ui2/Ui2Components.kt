/*
 * Shared Compose building blocks for the ui2 screens: a bottom toast driven by Ui2Toast.message,
 * panel and foldable cards, settings rows with switch, slider or text values, chips and badges,
 * avatars, and a modal shell. Colors come from the Ui2 palette object, so a palette change
 * restyles every piece here. Every click handler uses a remembered MutableInteractionSource with
 * indication = null, so taps give no ripple. ToastHost and Ui2Modal both fill their whole parent,
 * so they must be composed after the screen content they cover.
 */
package com.ixrator.card.ui2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/* 底部提示，2.2 秒后自动隐藏 */
@Composable
fun ToastHost(modifier: Modifier = Modifier) {
    // The message is read on each composition, so a change to Ui2Toast.message decides whether a
    // pill is drawn.
    val msg = Ui2Toast.message
    // The effect is keyed on the message value. A different message cancels the running 2200 ms
    // delay and starts a new one. Setting a message equal to the one shown leaves the current
    // countdown running.
    LaunchedEffect(msg) {
        if (msg != null) { delay(2200); Ui2Toast.hide() }
    }
    // This return comes after the effect is declared, so the hide timer is set up before the null
    // check. A null message draws nothing.
    if (msg == null) return
    // The 110dp bottom padding lifts the pill above whatever sits at the bottom of the screen.
    Box(modifier.fillMaxSize().padding(bottom = 110.dp), contentAlignment = Alignment.BottomCenter) {
        Text(
            text = msg,
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Color(0xE61C1C1E))
                .padding(horizontal = 16.dp, vertical = 9.dp),
            color = Color.White, fontSize = 13.sp, lineHeight = 18.sp,
        )
    }
}

/* 面板卡：12 圆角、1dp 阴影 */
@Composable
fun Ui2Card(
    modifier: Modifier = Modifier,
    padding: Dp = 14.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card's own elevation is 0dp, so the only shadow is the 1dp shadow modifier. That shadow
    // uses the same 12dp shape as the card, so its outline matches the corners.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .shadow(1.dp, RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Ui2.surface),
        elevation = CardDefaults.cardElevation(0.dp),
    ) {
        // The caller's padding, 14dp by default, is applied inside the card around the content
        // column.
        Column(Modifier.padding(padding), content = content)
    }
}

/* 组标题 */
@Composable
fun GroupTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier.padding(start = 2.dp, bottom = 6.dp), color = Ui2.muted, fontSize = 12.sp)
}

/* 设置行壳：高 46dp、底部 0.5px 分隔线可选 */
@Composable
fun Ui2Row(
    modifier: Modifier = Modifier,
    minHeight: Dp = 46.dp,
    divider: Boolean = false,
    onClick: (() -> Unit)? = null,
    clickable: Boolean = true,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    var rowModifier = modifier.fillMaxWidth()
    // A click handler is attached only when onClick is non-null and both clickable and enabled are
    // true. Otherwise the row still draws but ignores taps.
    if (onClick != null && clickable && enabled) {
        val interaction = remember { MutableInteractionSource() }
        rowModifier = rowModifier.clickable(interactionSource = interaction, indication = null, onClick = onClick)
    }
    if (divider) {
        // The draw lambda is remembered so drawBehind gets the same instance on every
        // recomposition. It strokes a 0.5-pixel line, not 0.5dp, along the bottom edge at y =
        // size.height.
        val line = remember<DrawScope.() -> Unit> {
            { drawLine(Ui2.border, Offset(0f, size.height), Offset(size.width, size.height), 0.5f) }
        }
        rowModifier = rowModifier.drawBehind(line)
    }
    // heightIn sets a minimum only, so content taller than 46dp makes the row grow.
    Row(
        modifier = rowModifier.heightIn(min = minHeight),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/* 可折叠分组卡 */
@Composable
fun FoldCard(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    icon: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // FoldCard holds no expanded state of its own. The caller owns expanded and flips it in
    // onToggle, which the whole header row triggers.
    Ui2Card {
        val interaction = remember { MutableInteractionSource() }
        Row(
            Modifier.fillMaxWidth()
                .clickable(interactionSource = interaction, indication = null, onClick = onToggle)
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Text(icon, fontSize = 15.sp)
                Spacer(Modifier.width(8.dp))
            }
            // Weight 1f gives the title all the width left over, pushing the trailing slot and the
            // fold label to the right edge.
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (trailing != null) trailing()
            Text(if (expanded) "收起 ▴" else "展开 ▾", color = Ui2.accent, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
        }
        // The body is composed only while expanded, so any state it remembers is discarded on
        // collapse.
        if (expanded) { Spacer(Modifier.height(8.dp)); content() }
    }
}

/* 胶囊标签 chip */
@Composable
fun Chip(text: String, bg: Color = Ui2.pendingBg, fg: Color = Ui2.pendingText, selected: Boolean = false) {
    // When selected is true, the accent fill, white text and bold weight override the bg and fg
    // passed in.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) Ui2.accent else bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (selected) Color.White else fg,
        fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}

/* 转写状态徽章 badge */
@Composable
fun TranscriptBadge(state: String) {
    // Any state other than the three listed strings, including an empty string, falls through to
    // the pending "未转写" colors.
    val (text, bg, fg) = when (state) {
        "PROCESSING" -> Triple("转写中", Ui2.processingBg, Ui2.processingText)
        "COMPLETED" -> Triple("已完成", Ui2.doneBg, Ui2.doneText)
        "FAILED" -> Triple("失败", Color(0xFFFFEBEB), Ui2.red)
        else -> Triple("未转写", Ui2.pendingBg, Ui2.pendingText)
    }
    Chip(text, bg, fg)
}

/* 说话人首字圆圈 */
@Composable
fun SpeakerAvatar(name: String, size: Dp = 44.dp, bg: Color = Ui2.processingBg) {
    Box(Modifier.size(size).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
        // The name is trimmed before taking its first character, so "  Li" shows "L". A blank or
        // empty name shows "?".
        val text = name.trim().take(1).ifBlank { "?" }
        // The glyph size scales with the circle: at the default 44dp it is 44 × 0.42 = 18.48sp.
        Text(text, color = Ui2.accent, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold)
    }
}

/* 彩色图标块 */
@Composable
fun IconBox(icon: String, size: Dp = 28.dp, bg: Color = Ui2.processingBg) {
    Box(Modifier.size(size).clip(RoundedCornerShape(7.dp)).background(bg), contentAlignment = Alignment.Center) {
        // The icon is half the box size, so the default 28dp box gives a 14sp icon.
        Text(icon, fontSize = (size.value * 0.5f).sp)
    }
}

/* 开关行 + 说明 */
@Composable
fun SettingToggleRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, desc: String, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        // The row is fixed at 46dp, so a long title cannot make it taller.
        Row(Modifier.fillMaxWidth().height(46.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Switch(
                checked = checked, onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White, checkedTrackColor = Ui2.green,
                    uncheckedThumbColor = Color.White, uncheckedTrackColor = Ui2.border,
                ),
            )
        }
        Text(desc, modifier = Modifier.padding(bottom = 4.dp), color = Ui2.muted, fontSize = 11.5.sp, lineHeight = 17.sp)
    }
}

/* 滑杆行 */
@Composable
fun SettingSliderRow(
    title: String, valueText: String, value: Float, range: ClosedFloatingPointRange<Float>, steps: Int,
    onValueChange: (Float) -> Unit, onValueChangeFinished: (() -> Unit)? = null, desc: String, modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(valueText, color = Ui2.muted, fontSize = 13.sp)
        }
        // valueText is shown exactly as the caller formats it and is not derived from value. In
        // Material3, steps counts the discrete points between the range ends, and 0 makes the
        // slider continuous.
        Slider(
            value = value, onValueChange = onValueChange, valueRange = range, steps = steps,
            onValueChangeFinished = onValueChangeFinished,
            colors = SliderDefaults.colors(thumbColor = Ui2.accent, activeTrackColor = Ui2.accent, inactiveTrackColor = Ui2.border),
        )
        Text(desc, modifier = Modifier.padding(bottom = 4.dp), color = Ui2.muted, fontSize = 11.5.sp, lineHeight = 17.sp)
    }
}

/* 文本行，可点击时显示箭头 */
@Composable
fun SettingTextRow(title: String, value: String, onClick: (() -> Unit)? = null, desc: String? = null, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        val base = Modifier.fillMaxWidth().height(46.dp)
        // The tap handler and the "›" arrow appear only when onClick is given, so a read-only row
        // gives no hint that it can be tapped.
        val row = if (onClick != null) {
            val interaction = remember { MutableInteractionSource() }
            base.clickable(interactionSource = interaction, indication = null, onClick = onClick)
        } else base
        Row(row, verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(value, color = Ui2.muted, fontSize = 13.sp)
            if (onClick != null) Text("›", color = Ui2.muted, fontSize = 17.sp, modifier = Modifier.padding(start = 6.dp))
        }
        // The description is optional here, unlike the toggle and slider rows, which always draw
        // one.
        if (desc != null) Text(desc, modifier = Modifier.padding(bottom = 4.dp), color = Ui2.muted, fontSize = 11.5.sp, lineHeight = 17.sp)
    }
}

/* 通用弹窗壳：16 圆角、宽 88%、最高 460dp */
@Composable
fun Ui2Modal(
    onDismiss: () -> Unit,
    title: String? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    // The mask fills the whole parent, and a tap anywhere on it calls onDismiss.
    Box(
        Modifier.fillMaxSize().background(Ui2.mask).clickable(interactionSource = interaction, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.TopStart,
    ) {
        val cardInteraction = remember { MutableInteractionSource() }
        // The no-op clickable sits before padding, so taps on the card's padded edge are consumed
        // as well and do not dismiss the modal.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.88f)
                .heightIn(max = 460.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Ui2.surface)
                .clickable(interactionSource = cardInteraction, indication = null, onClick = {}) // 吃掉遮罩点击
                .padding(16.dp),
        ) {
            if (title != null) Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 10.dp))
            // weight(1f, fill = false) lets the content shrink to fit under the 460dp cap, keeping
            // the title and footer in view. A short body is not stretched to fill the space.
            Column(Modifier.weight(1f, fill = false).fillMaxWidth(), content = content)
            if (footer != null) { Spacer(Modifier.height(10.dp)); footer() }
        }
    }
}

/* 弹窗主按钮：accent 实心、全圆角 */
@Composable
fun ModalPrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The button always spans the full width of the modal column. When enabled is false, the
    // Material default disabled colors replace the accent.
    Button(
        onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled,
        shape = RoundedCornerShape(999.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Ui2.accent),
    ) { Text(text, fontSize = 14.sp, modifier = Modifier.padding(vertical = 2.dp)) }
}

/* 标签：按 kind 取 Chip 配色 */
@Composable
fun Tag(text: String, kind: String) {
    // Only the "info" kind gets its own colors. Every other kind, unknown strings included, uses
    // the default pending colors of Chip.
    when (kind) {
        "info" -> Chip(text, Ui2.processingBg, Ui2.processingText)
        else -> Chip(text)
    }
}
