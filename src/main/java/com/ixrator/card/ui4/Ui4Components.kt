/*
 * Shared Compose building blocks for the Ui4 pages: cards, rows, a foldable card, a dialog,
 * buttons, pills, chips, a switch, a slider, a progress bar and a toast host, all styled from the
 * Ui4 constants. Every click goes through tapModifier, which adds a ripple-free clickable only
 * when a handler is given, so a null handler leaves the element inert. Ui4Fold is built on
 * Ui4Card, and Ui4Modal lays out its buttons in a column. None of these components keeps its own
 * open or selected state; the caller passes it in and changes it from the callbacks, except that
 * Ui4ToastHost hides Ui4Toast itself after a delay.
 */
package com.ixrator.card.ui4

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

/* Ui4 组件：卡片、行、折叠卡、弹窗、按钮、开关、滑杆、进度条、标签、提示。
 * Some parameters have a second name (contentPadding, minHeight, expanded, label...) because the
 * pages call the same component under both; the second defaults to the first. */

@Composable
private fun tapModifier(onClick: (() -> Unit)?): Modifier =
    if (onClick == null) Modifier
    else Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)

/* 面板卡：12 圆角、1dp 阴影 */
@Composable
fun Ui4Card(
    modifier: Modifier = Modifier,
    padding: Dp = 14.dp,
    cornerRadius: Dp = Ui4.RCard.dp,
    onClick: (() -> Unit)? = null,
    contentPadding: Dp = padding,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape serves both shadow and clip, so the shadow outline matches the rounded corners.
    val shape = RoundedCornerShape(cornerRadius)
    // Modifier order matters here: the shadow comes before the clip so it isn't clipped away, the
    // background follows the clip so its corners are rounded, and the tap handler comes before the
    // padding so the padded area is tappable too.
    Column(
        modifier
            .fillMaxWidth()
            .shadow(Ui4.CardElevation.dp, shape)
            .clip(shape)
            .background(Ui4.surface)
            .then(tapModifier(onClick))
            .padding(contentPadding),
        content = content,
    )
}

/* 设置行：左右 14dp 内边距，可选底部分隔线 */
@Composable
fun Ui4Row(
    modifier: Modifier = Modifier,
    height: Dp = Dp.Unspecified,
    minHeight: Dp = 46.dp,
    hasDivider: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // The divider is drawn behind the content along the bottom edge with a 0.5 px stroke, and it
    // runs the full width because it is applied before the horizontal padding.
    val line = if (hasDivider) Modifier.drawBehind {
        drawLine(Ui4.border, Offset(0f, size.height), Offset(size.width, size.height), 0.5f)
    } else Modifier
    // With height left at Dp.Unspecified only the minimum applies; because heightIn comes first, a
    // fixed height smaller than minHeight is still held to minHeight.
    Row(
        modifier.fillMaxWidth().then(tapModifier(onClick)).then(line)
            .heightIn(min = minHeight).height(height).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/* 彩色图标块 */
@Composable
fun IconBox(icon: String, bg: Color = Ui4.processingBg, size: Dp = 28.dp) {
    // The glyph is sized at half the box: the default 28dp box gives 14sp text.
    Box(Modifier.size(size).clip(RoundedCornerShape(Ui4.RIcon.dp)).background(bg), contentAlignment = Alignment.Center) {
        Text(icon, color = Color.White, fontSize = (size.value * 0.5f).sp)
    }
}

/* 可折叠分组卡 */
@Composable
fun Ui4Fold(
    open: Boolean = false,
    onToggle: () -> Unit,
    icon: String? = null,
    tone: Color = Ui4.accent,
    title: String,
    modifier: Modifier = Modifier,
    expanded: Boolean = open,
    emoji: String? = icon,
    iconTint: Color = tone,
    rail: Color = iconTint,
    children: @Composable ColumnScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit = children,
) {
    // The card gets no onClick, so only the header row toggles and taps in the body reach the
    // children.
    Ui4Card(modifier) {
        // Tapping calls onToggle only; the caller must flip expanded (or open) for the fold to
        // change.
        Row(Modifier.fillMaxWidth().then(tapModifier(onToggle)), verticalAlignment = Alignment.CenterVertically) {
            // Defaults chain emoji from icon and rail from iconTint from tone, so passing only
            // tone also colours the icon box.
            if (emoji != null) { IconBox(emoji, rail); Spacer(Modifier.width(10.dp)) }
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(if (expanded) "收起 ▴" else "展开 ▾", color = Ui4.accent, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
        }
        // When collapsed, the content leaves the composition, so any state it remembered is lost
        // and starts fresh on reopening.
        if (expanded) { Spacer(Modifier.height(8.dp)); content() }
    }
}

/* 弹窗：16 圆角，按钮竖排在底部 */
@Composable
fun Ui4Modal(
    onDismiss: () -> Unit,
    title: String? = null,
    actions: @Composable ColumnScope.() -> Unit = {},
    buttons: @Composable ColumnScope.() -> Unit = actions,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Back or an outside tap only calls onDismiss; the dialog stays until the caller stops
    // composing it.
    Dialog(onDismissRequest = onDismiss) {
        // The 460dp cap bounds the whole dialog, title and buttons included.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 460.dp)
                .clip(RoundedCornerShape(Ui4.RModal.dp)).background(Ui4.surface).padding(16.dp),
        ) {
            if (title != null) Text(title, color = Ui4.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 10.dp))
            // weight(1f, fill = false) lets the body shrink to leave room for the title and
            // buttons under the cap, without stretching a short body.
            Column(Modifier.weight(1f, fill = false).fillMaxWidth(), content = content)
            Spacer(Modifier.height(14.dp))
            // Buttons stack vertically, centred and 8dp apart.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally, content = buttons)
        }
    }
}

/* 弹窗按钮：primary 实心 accent，danger 实心红，outlined 描边，其余灰底 */
@Composable
fun Ui4ModalButton(
    text: String = "",
    primary: Boolean = false,
    outlined: Boolean = false,
    danger: Boolean = false,
    enabled: Boolean = true,
    fullWidth: Boolean = true,
    label: String = text,
    primaryEmphasis: Boolean = primary,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(Ui4.RPill.dp)
    // The first matching flag wins, so primaryEmphasis beats danger, which beats outlined; for
    // example, primary and danger both true give the accent fill.
    val (bg, fg) = when {
        primaryEmphasis -> Ui4.accent to Color.White
        danger -> Ui4.red to Color.White
        outlined -> Color.Transparent to Ui4.accent
        else -> Ui4.MiniBtnBg to Ui4.text
    }
    // When disabled, no tap modifier is added and only the text turns muted; the background stays.
    Box(
        (if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .clip(shape).background(bg)
            .then(if (outlined) Modifier.border(1.dp, Ui4.accent, shape) else Modifier)
            .then(if (enabled) tapModifier(onClick) else Modifier)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // label defaults to text, so callers may pass either.
        Text(label, color = if (enabled) fg else Ui4.muted, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/* 实心胶囊按钮 */
@Composable
fun Ui4PrimaryPill(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The tap handler sits before the padding, so the whole pill, padding included, is tappable.
    Text(
        text,
        modifier.clip(RoundedCornerShape(Ui4.RPill.dp)).background(Ui4.accent).then(tapModifier(onClick))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color.White, fontSize = 14.sp,
    )
}

/* 描边胶囊按钮 */
@Composable
fun Ui4OutlinePill(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(Ui4.RPill.dp)
    // The border is drawn before the padding, so the outline follows the pill's outer edge.
    Text(
        text,
        modifier.clip(shape).border(1.dp, Ui4.accent, shape).then(tapModifier(onClick))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = Ui4.accent, fontSize = 14.sp,
    )
}

/* 胶囊标签；onClick 为空时不可点 */
@Composable
fun Ui4Chip(text: String, bg: Color = Ui4.ChipBg, fg: Color = Ui4.ChipText, selected: Boolean = false, onClick: (() -> Unit)? = null) {
    // selected overrides bg and fg with the accent fill, white bold text; a null onClick makes the
    // chip inert.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(Ui4.RPill.dp)).background(if (selected) Ui4.accent else bg)
            .then(tapModifier(onClick)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (selected) Color.White else fg,
        fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}

/**
 * Both thumb colours are white, so only the track colour shows whether the switch is on.
 */
@Composable
fun Ui4Switch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Changes go only to onCheckedChange; the caller must update checked for the switch to move.
    Switch(
        checked = checked, onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White, checkedTrackColor = Ui4.green,
            uncheckedThumbColor = Color.White, uncheckedTrackColor = Ui4.SliderTrack,
        ),
    )
}

/* steps 是两端之间的停靠点数，0 为连续 */
@Composable
fun Ui4Slider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    valueSteps: Int = steps,
) {
    // valueSteps is what reaches the Slider and defaults to steps; with 0f..1f and 3 steps, the
    // stops are 0, 0.25, 0.5, 0.75 and 1.
    Slider(
        value = value, onValueChange = onValueChange, modifier = modifier, valueRange = valueRange,
        steps = valueSteps, onValueChangeFinished = onValueChangeFinished,
        colors = SliderDefaults.colors(thumbColor = Ui4.accent, activeTrackColor = Ui4.accent, inactiveTrackColor = Ui4.SliderTrack),
    )
}

/* 进度条：fraction 取 0..1 */
@Composable
fun Ui4Bar(fraction: Float, modifier: Modifier = Modifier) {
    // The clip on the track also rounds the ends of the filled bar inside it.
    Box(modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Ui4.SliderTrack)) {
        // The fraction is clamped, so 1.4 shows a full bar and -0.2 an empty one.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(4.dp).background(Ui4.accent))
    }
}

/* 底部提示，2.2 秒后自动隐藏 */
@Composable
fun Ui4ToastHost(modifier: Modifier = Modifier) {
    // The message is read on each composition; null means nothing to show.
    val msg = Ui4Toast.message
    // Keyed on the message, so a new message cancels the old timer and gets its own full 2.2 s,
    // while setting the same text again does not restart it.
    LaunchedEffect(msg) {
        if (msg != null) { delay(2200); Ui4Toast.hide() }
    }
    // The effect is set up before this return, so it stays keyed on the message even when nothing
    // is drawn.
    if (msg == null) return
    // The toast sits bottom-centre within the host's bounds, lifted 110dp above their bottom edge.
    Box(modifier.padding(bottom = 110.dp), contentAlignment = Alignment.BottomCenter) {
        // The pill keeps long messages on multiple lines with an 18sp line height rather than
        // truncating them.
        Text(
            msg,
            Modifier.clip(RoundedCornerShape(Ui4.RPill.dp)).background(Color(0xE61C1C1E))
                .padding(horizontal = 16.dp, vertical = 9.dp),
            color = Color.White, fontSize = 13.sp, lineHeight = 18.sp,
        )
    }
}
