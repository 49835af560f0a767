/*
 * Captures the arguments of settingsPage3OptionSlider so Compose can call it again as a
 * (Composer?, Int) function and redraw the slider, with its unit label and modifier, unchanged;
 * its onValueChangeFinished takes no argument, unlike the keyboard slider's Int callback.
 */
package com.ixrator.card.ui3

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.ranges.ClosedFloatingPointRange

class SettingsPage3OptionSliderRestart(private val title: String,
                            private val subtitle: String,
                            private val value:
                            Float,
                            private val valueRange: ClosedFloatingPointRange<Float>,
                            private val steps:
                            Int,
                            private val onValueChange: Function1<Float, Unit>,
                            private val onValueChangeFinished: Function0<Unit>,
                            private val unit: String,
                            private val modifier: Modifier,
                            private val changed: Int,
                            private val changed1: Int) : Function2<Composer?, Int, Unit> {
    override operator fun invoke(composer: Composer?, changedFlags: Int) {
        // Only the first flag word gets bit 0 set (6 becomes 7); changed1 passes through as
        // stored, and the changedFlags parameter is not used.
        settingsPage3OptionSlider(this.title, this.subtitle, this.value, this.valueRange, this.steps, this.onValueChange, this.onValueChangeFinished, this.unit, this.modifier, composer, this.changed or 1, this.changed1)
    }
}
