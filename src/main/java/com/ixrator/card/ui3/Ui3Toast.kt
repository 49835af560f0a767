package com.ixrator.card.ui3

import com.ixrator.card.ui4.Ui4Toast

internal object Ui3Toast {
    /** Shown by the Ui4 kit's toast host, in its one slot, so a newer message replaces an older one. */
    fun show(msg: String) {
        Ui4Toast.show(msg)
    }
}
