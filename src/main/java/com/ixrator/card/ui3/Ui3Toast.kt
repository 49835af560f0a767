package com.ixrator.card.ui3

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixrator.card.ui4.Ui4Toast

internal object Ui3Toast {
    /**
     * Compose state, so readers recompose on show and hide; null means no toast.
     */
    var message by mutableStateOf<String?>(null)
        private set

    /** Shown by the Ui4 kit's toast host, in its one slot, so a newer message replaces an older one. */
    fun show(msg: String) {
        Ui4Toast.show(msg)
    }

    fun hide() {
        message = null
    }
}
