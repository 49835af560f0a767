package com.ixrator.card.ui2

import androidx.compose.runtime.Composer
import kotlin.ranges.ClosedFloatingPointRange

internal class SettingsPageExternalSyntheticLambda15(@JvmField val title: String, @JvmField val subtitle: String, @JvmField val value: Float, @JvmField val range: ClosedFloatingPointRange<Float>, @JvmField val steps: Int, @JvmField val unit: String, @JvmField val onChange: (Any?) -> Any?, @JvmField val onChangeFinished: (Any?) -> Any?, @JvmField val flags: Int) : Function2<Any?, Any?, Any?> {
  /**
   * The caller must pass a Composer first and an Int second, or the casts throw
   * ClassCastException.
   */
  override operator fun invoke(p1: Any?, p2: Any?): Any? = settingsPageLambda15(title, subtitle, value, range, steps, unit, onChange, onChangeFinished, flags = flags, p1 = (p1 as Composer), p2 = (p2 as Int))
}

/** Composes a slider row into [p1] through [com.ixrator.card.ui3.settingsPage3OptionSlider]; on release hands on [value]. */
internal fun settingsPageLambda15(
  title: String, subtitle: String, value: Float, range: ClosedFloatingPointRange<Float>, steps: Int, unit: String,
  onChange: (Any?) -> Any?, onChangeFinished: (Any?) -> Any?, flags: Int, p1: Composer, p2: Int,
): Any? {
  com.ixrator.card.ui3.settingsPage3OptionSlider(title, subtitle, value, range, steps, { onChange(it) }, { onChangeFinished(value) }, unit, androidx.compose.ui.Modifier, p1, p2 or 1, flags)
  return Unit
}
