package com.ixrator.card.ui2

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

internal class Ui2ComponentsExternalSyntheticLambda4(@JvmField val text: String, @JvmField val enabled: Boolean, @JvmField val onClick: () -> Unit, @JvmField val  description: String?, @JvmField val leading: (Any?, Any?, Any?) -> Any?, @JvmField val trailing: (Any?, Any?, Any?) -> Any?, @JvmField val changed: Int, @JvmField val flags: Int) : Function2<Any?, Any?, Any?> {
  /**
   * The caller must pass a Composer then an Int; any other types throw ClassCastException.
   */
  override operator fun invoke(p1: Any?, p2: Any?): Any? = ui2ComponentsLambda4(text, enabled, onClick, description, leading, trailing, changed, flags = flags, p1 = (p1 as Composer), p2 = (p2 as Int))
}

/** Composes a tappable row into [p1]: [leading], [text], [trailing]; [description] is the spoken name. */
@Suppress("UNCHECKED_CAST")
internal fun ui2ComponentsLambda4(
  text: String, enabled: Boolean, onClick: () -> Unit, description: String?, leading: (Any?, Any?, Any?) -> Any?,
  trailing: (Any?, Any?, Any?) -> Any?, changed: Int, flags: Int, p1: Composer, p2: Int,
): Any? {
  val row: @androidx.compose.runtime.Composable () -> Unit = {
    androidx.compose.foundation.layout.Row(
      androidx.compose.ui.Modifier.clickable(enabled = enabled, onClick = onClick)
        .semantics { if (description != null) contentDescription = description },
      verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
      leading(this, currentComposer, 0)
      androidx.compose.material3.Text(text, color = if (enabled) Ui2.text else Ui2.muted)
      trailing(this, currentComposer, 0)
    }
  }
  (row as (Composer?, Int) -> Unit)(p1, changed or 1)
  return Unit
}
