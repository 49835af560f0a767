/*
 * Maps the Ui3 component names onto their Ui4 counterparts and adds two composables run by hand, a
 * pill button and a panel. Several wrappers accept a second parameter name whose default is the
 * first, and only the second name reaches Ui4, so either name works and the second wins when both
 * are given. For example, Ui3Card(padding = 8.dp) reaches Ui4Card with 8.dp through pad and
 * margin, while adding margin = 20.dp sends 20.dp. ui3Button and Ui3Panel each build a composable
 * lambda and run it directly with the given composer and changed word, and their Restart classes
 * hold the arguments to run them again.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.ui4.Ui4Card
import com.ixrator.card.ui4.Ui4Chip
import com.ixrator.card.ui4.Ui4Fold
import com.ixrator.card.ui4.Ui4Modal
import com.ixrator.card.ui4.Ui4ModalButton
import com.ixrator.card.ui4.Ui4PrimaryPill
import com.ixrator.card.ui4.Ui4Row

/* Ui3 组件：各自调用 Ui4 的同名组件。pad / margin、leading、tag / accent、footer、label 是页面用的第二个名字。 */

@Composable
internal fun Ui3Card(
    padding: Dp = 14.dp,
    pad: Dp = padding,
    margin: Dp = pad,
    onTap: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) = Ui4Card(padding = margin, onClick = onTap, content = content)

/* mono：底部分隔线 */
@Composable
internal fun Ui3Row(
    minHeight: Dp = 46.dp,
    mono: Boolean = false,
    onClick: (() -> Unit)? = null,
    leading: @Composable RowScope.() -> Unit = {},
    content: @Composable RowScope.() -> Unit = leading,
) = Ui4Row(minHeight = minHeight, hasDivider = mono, onClick = onClick, content = content)

/**
 * With open = true the fold starts expanded unless expanded is also given. icon reaches Ui4Fold
 * only through tag, and iconColor only through accent as its tone.
 */
@Composable
internal fun Ui3Fold(
    open: Boolean = false,
    expanded: Boolean = open,
    onToggle: () -> Unit,
    icon: String? = null,
    tag: String? = icon,
    iconColor: Color = Ui3.accent,
    accent: Color = iconColor,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) = Ui4Fold(expanded = expanded, onToggle = onToggle, icon = tag, tone = accent, title = title, content = content)

/**
 * actions becomes the Ui4 buttons only when footer is left at its default.
 */
@Composable
internal fun Ui3Modal(
    onDismiss: () -> Unit,
    title: String? = null,
    actions: @Composable ColumnScope.() -> Unit = {},
    footer: @Composable ColumnScope.() -> Unit = actions,
    content: @Composable ColumnScope.() -> Unit,
) = Ui4Modal(onDismiss, title, buttons = footer, content = content)

/**
 * With neither text nor label given, the button's label is the empty string.
 */
@Composable
internal fun Ui3ModalButton(text: String = "", label: String = text, primary: Boolean = false, onClick: () -> Unit) =
    Ui4ModalButton(label = label, primary = primary, onClick = onClick)

@Composable
internal fun Ui3Chip(text: String) = Ui4Chip(text)

@Composable
internal fun Ui3PrimaryPill(text: String, onClick: () -> Unit) = Ui4PrimaryPill(text, onClick = onClick)

/**
 * Composes a pill button of [color] (0xAARRGGBB) into [composer]: [text] then [content]; [label] is the
 * click label and [contentDescription] the spoken name. [Ui3ButtonRestart] calls it again on restart.
 */
@Suppress("UNCHECKED_CAST")
fun ui3Button(
    enabled: Boolean, onClick: () -> Unit, label: String, color: Long, text: String, contentDescription: String,
    content: Function3<RowScope, Composer, Int, Unit>, composer: Composer?, changed: Int, changed1: Int,
) {
    // clip comes before background, so the colour fills only the pill shape. clickable carries
    // label as the click label, and padding comes last, so it lies inside the clickable area.
    val button: @Composable () -> Unit = {
        Row(
            Modifier.clip(RoundedCornerShape(Ui3.RPill.dp)).background(Color(color))
                .clickable(enabled = enabled, onClickLabel = label, onClick = onClick)
                .semantics { this.contentDescription = contentDescription }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty text draws no Text at all, which leaves the row to content alone.
            if (text.isNotEmpty()) Text(text, color = if (enabled) Color.White else Ui3.muted, fontSize = 14.sp)
            // content gets this RowScope, the current composer and a zero flag word, so it lays
            // out after the text.
            content(this, currentComposer, 0)
        }
    }
    (button as (Composer?, Int) -> Unit)(composer, changed)
}

/**
 * Composes a panel (14 corners, shadow of [elevation] dp) into [composer]; tappable while [enabled].
 * [Ui3PanelRestart] calls it again on restart.
 */
@Suppress("UNCHECKED_CAST")
fun Ui3Panel(
    modifier: Modifier, elevation: Float, enabled: Boolean, onClick: () -> Unit,
    content: Function3<Any?, Composer?, Int, Unit>, composer: Composer?, changed: Int, changed1: Int,
) {
    // shadow comes before clip, so the shadow is drawn outside the rounded clip. clickable comes
    // last, so taps register over the whole clipped panel.
    val panel: @Composable () -> Unit = {
        val shape = RoundedCornerShape(Ui3.RPanel.dp)
        Column(
            modifier.shadow(elevation.dp, shape).clip(shape).background(Ui3.surface)
                .clickable(enabled = enabled, onClick = onClick),
        ) { content(this, currentComposer, 0) }
    }
    (panel as (Composer?, Int) -> Unit)(composer, changed)
}
