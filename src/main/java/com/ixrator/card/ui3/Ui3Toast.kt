package com.ixrator.card.ui3

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object Ui3Toast {
    /**
     * Compose state, so readers recompose on show and hide; null means no toast.
     */
    var message by mutableStateOf<String?>(null)
        private set

    fun show(msg: String) {
        message = msg
    }

    fun hide() {
        message = null
    }
}
