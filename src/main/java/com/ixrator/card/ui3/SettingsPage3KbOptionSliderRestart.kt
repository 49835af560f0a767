/*
 * Holds every argument of settingsPage3KbOptionSlider so Compose can call it again as a
 * (Composer?, Int) function and redraw that slider with the same inputs.
 */
package com.ixrator.card.ui3

import androidx.compose.runtime.Composer
import kotlin.ranges.ClosedFloatingPointRange

class SettingsPage3KbOptionSliderRestart(private val title: String,
                            private val subtitle: String,
                            private val value:
                            Float,
                            private val valueRange: ClosedFloatingPointRange<Float>,
                            private val steps:
                            Int,
                            private val hint: String,
                            private val onValueChange: Function1<Float, Unit>,
                            private val onValueChangeFinished: Function1<Int,
                            Unit>, private val changed: Int) : Function2<Composer?, Int, Unit> {
    override operator fun invoke(composer: Composer?, changedFlags: Int) {
        // The incoming changedFlags is ignored; the stored changed value gets bit 0 set, so 4
        // becomes 5 and 5 stays 5.
        settingsPage3KbOptionSlider(this.title, this.subtitle, this.value, this.valueRange, this.steps, this.hint, this.onValueChange, this.onValueChangeFinished, composer, this.changed or 1)
    }
}
