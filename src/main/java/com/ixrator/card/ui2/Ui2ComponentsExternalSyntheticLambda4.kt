package com.ixrator.card.ui2

import androidx.compose.runtime.Composer

internal class Ui2ComponentsExternalSyntheticLambda4(@JvmField val text: String, @JvmField val enabled: Boolean, @JvmField val onClick: () -> Unit, @JvmField val  description: String?, @JvmField val leading: (Any?, Any?, Any?) -> Any?, @JvmField val trailing: (Any?, Any?, Any?) -> Any?, @JvmField val changed: Int, @JvmField val flags: Int) : Function2<Any?, Any?, Any?> {
  /**
   * The caller must pass a Composer then an Int; any other types throw ClassCastException.
   */
  override operator fun invoke(p1: Any?, p2: Any?): Any? = ui2ComponentsLambda4(text, enabled, onClick, description, leading, trailing, changed, flags = flags, p1 = (p1 as Composer), p2 = (p2 as Int))
}
