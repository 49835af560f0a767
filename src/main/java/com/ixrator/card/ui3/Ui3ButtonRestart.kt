/*
 * Keeps the arguments of ui3Button so Compose can call it again as a (Composer?, Int) function;
 * color travels as a raw Long, and content is a RowScope lambda.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

class Ui3ButtonRestart(private val enabled: Boolean,
                           private val onClick: Function0<Unit>,
                           private val label: String,
                           private val color: Long,
                           private val text: String,
                           private val contentDescription: String,
                           private val content: Function3<RowScope, Composer, Int, Unit>,
                           private val changed: Int,
                           private val changed1: Int) : Function2<Composer?, Int, Unit> {
    override operator fun invoke(composer: Composer?, changedFlags: Int) {
        // Bit 0 of changed is forced on (2 becomes 3), changed1 is passed as stored, and
        // changedFlags is unused.
        ui3Button(this.enabled, this.onClick, this.label, this.color, this.text, this.contentDescription, this.content, composer, this.changed or 1, this.changed1)
    }
}
