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
    val subtitle: String,
    val value: Float,
    val range: ClosedFloatingPointRange<Float>,
    val steps: Int,
    val onValueChange: (Float) -> Unit,
    val onClick: () -> Unit,
    val summary: String,
    val modifier: Modifier,
    val label: String,
    val changed0: Int,
    val changed1: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = settingsPage4SliderRow(title, subtitle, value, range, steps, onValueChange, onClick, summary, modifier, label, changed0, changed1, p1, p2)
}
