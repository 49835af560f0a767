/*
 * Captures Ui3Panel's arguments, including the Float elevation and click handling, so Compose can
 * call it again as a (Composer?, Int) function.
 */
package com.ixrator.card.ui3

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class Ui3PanelRestart(private val modifier: Modifier,
                            private val elevation: Float,
                            private val enabled: Boolean,
                            private val onClick: Function0<Unit>,
                            private val content: Function3<Any?, Composer?, Int, Unit>,
                            private val changed: Int,
                            private val changed1: Int) : Function2<Composer?, Int, Unit> {
    override operator fun invoke(composer: Composer?, changedFlags: Int) {
        // As in the other restart wrappers, changed gets bit 0 set, changed1 passes through
        // unaltered, and changedFlags is not used.
        Ui3Panel(this.modifier, this.elevation, this.enabled, this.onClick, this.content, composer, this.changed or 1, this.changed1)
    }
}
