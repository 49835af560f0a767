/*
 * Composes a clickable row of leading content, a label and trailing content. Ui2TappableRowRestart
 * keeps the arguments so the row can be composed again with the same inputs. The row lambda is run
 * directly with the given composer and the stored changed word with bit 0 set.
 */
package com.ixrator.card.ui2

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

internal class Ui2TappableRowRestart(@JvmField val text: String, @JvmField val enabled: Boolean, @JvmField val onClick: () -> Unit, @JvmField val  description: String?, @JvmField val leading: (Any?, Any?, Any?) -> Any?, @JvmField val trailing: (Any?, Any?, Any?) -> Any?, @JvmField val changed: Int, @JvmField val flags: Int) : Function2<Composer, Int, Any?> {
  override operator fun invoke(composer: Composer, force: Int): Any? = ui2TappableRow(text, enabled, onClick, description, leading, trailing, changed, flags = flags, composer = composer, force = force)
}

/** Composes a tappable row into [composer]: [leading], [text], [trailing]; [description] is the spoken name. */
@Suppress("UNCHECKED_CAST")
internal fun ui2TappableRow(
  text: String, enabled: Boolean, onClick: () -> Unit, description: String?, leading: (Any?, Any?, Any?) -> Any?,
  trailing: (Any?, Any?, Any?) -> Any?, changed: Int, flags: Int, composer: Composer, force: Int,
): Any? {
  // Clicks are ignored while enabled is false, and the label turns muted. A null description
  // leaves the semantics without a content description.
  val row: @androidx.compose.runtime.Composable () -> Unit = {
    androidx.compose.foundation.layout.Row(
      androidx.compose.ui.Modifier.clickable(enabled = enabled, onClick = onClick)
        .semantics { if (description != null) contentDescription = description },
      verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
      // leading and trailing each get this RowScope, the current composer and a zero flag word, so
      // leading lays out before the label and trailing after it.
      leading(this, currentComposer, 0)
      androidx.compose.material3.Text(text, color = if (enabled) Ui2.text else Ui2.muted)
      trailing(this, currentComposer, 0)
    }
  }
  (row as (Composer?, Int) -> Unit)(composer, changed or 1)
  return Unit
}
