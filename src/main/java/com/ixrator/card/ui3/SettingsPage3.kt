package com.ixrator.card.ui3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.ixrator.card.ui2.SettingSliderRow
import kotlin.math.roundToInt

/**
 * Composes a [SettingSliderRow] into [composer]: the value with its [unit] at the right, [subtitle] below.
 * [SettingsPage3OptionSliderRestart] calls it again on restart.
 */
@Suppress("UNCHECKED_CAST")
internal fun settingsPage3OptionSlider(
    title: String, subtitle: String, value: Float, valueRange: ClosedFloatingPointRange<Float>, steps: Int,
    onValueChange: (Float) -> Unit, onValueChangeFinished: () -> Unit, unit: String, modifier: Modifier,
    composer: Composer?, changed: Int, changed1: Int,
) {
    val row: @Composable () -> Unit = {
        SettingSliderRow(title, "${value.roundToInt()}$unit", value, valueRange, steps, onValueChange, onValueChangeFinished, subtitle, modifier)
    }
    (row as (Composer?, Int) -> Unit)(composer, changed)
}

/**
 * Like [settingsPage3OptionSlider] with [hint] at the right; on release it hands on the value rounded to
 * a whole number. [SettingsPage3KbOptionSliderRestart] calls it again on restart.
 */
@Suppress("UNCHECKED_CAST")
internal fun settingsPage3KbOptionSlider(
    title: String, subtitle: String, value: Float, valueRange: ClosedFloatingPointRange<Float>, steps: Int,
    hint: String, onValueChange: (Float) -> Unit, onValueChangeFinished: (Int) -> Unit, composer: Composer?, changed: Int,
) {
    val row: @Composable () -> Unit = {
        SettingSliderRow(title, hint, value, valueRange, steps, onValueChange, { onValueChangeFinished(value.roundToInt()) }, subtitle)
    }
    (row as (Composer?, Int) -> Unit)(composer, changed)
}
