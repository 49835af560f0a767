/*
 * Holds every argument of one settings slider, so the row can be composed again later as a
 * function of composer and flag word. settingsOptionSlider forwards to settingsPage3OptionSlider
 * with an empty Modifier and adapts the untyped callbacks.
 */
package com.ixrator.card.ui2

import androidx.compose.runtime.Composer
import kotlin.ranges.ClosedFloatingPointRange

internal class SettingsOptionSliderRestart(@JvmField val title: String, @JvmField val subtitle: String, @JvmField val value: Float, @JvmField val range: ClosedFloatingPointRange<Float>, @JvmField val steps: Int, @JvmField val unit: String, @JvmField val onChange: (Any?) -> Any?, @JvmField val onChangeFinished: (Any?) -> Any?, @JvmField val flags: Int) : Function2<Composer, Int, Any?> {
  override operator fun invoke(composer: Composer, changed: Int): Any? = settingsOptionSlider(title, subtitle, value, range, steps, unit, onChange, onChangeFinished, flags = flags, composer = composer, changed = changed)
}

/** Composes a slider row into [composer] through [com.ixrator.card.ui3.settingsPage3OptionSlider]; on release hands on [value]. */
internal fun settingsOptionSlider(
  title: String, subtitle: String, value: Float, range: ClosedFloatingPointRange<Float>, steps: Int, unit: String,
  onChange: (Any?) -> Any?, onChangeFinished: (Any?) -> Any?, flags: Int, composer: Composer, changed: Int,
): Any? {
  // The finished callback hands on the value captured in this call, not the slider's latest
  // position. flags goes in as the second flag word.
  com.ixrator.card.ui3.settingsPage3OptionSlider(title, subtitle, value, range, steps, { onChange(it) }, { onChangeFinished(value) }, unit, androidx.compose.ui.Modifier, composer, changed or 1, flags)
  return Unit
}
