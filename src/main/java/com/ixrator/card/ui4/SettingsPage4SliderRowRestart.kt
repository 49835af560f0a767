package com.ixrator.card.ui4

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Holds every argument of settingsPage4SliderRow so it can be called again with the same values; only
 * the composer and its int come from the caller.
 */
internal class SettingsPage4SliderRowRestart(
    val title: String,
    val valueText: String,
    val value: Float,
    val range: ClosedFloatingPointRange<Float>,
    val steps: Int,
    val onValueChange: (Float) -> Unit,
    val onValueChangeFinished: () -> Unit,
    val desc: String,
    val modifier: Modifier,
    val icon: String,
    val changed0: Int,
    val changed1: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) = settingsPage4SliderRow(title, valueText, value, range, steps, onValueChange, onValueChangeFinished, desc, modifier, icon, changed0, changed1, composer, changed)
}
