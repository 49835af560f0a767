/*
 * App-wide toast text held in Compose state: show overwrites it, hide sets it to null, and readers
 * of message recompose.
 */
package com.ixrator.card.ui4

import androidx.compose.runtime.mutableStateOf

object Ui4Toast {
 private var messageState = mutableStateOf<String?>(null)
 fun show(msg: String) { messageState.value = msg }
 fun hide() { messageState.value = null }
 val message: String? get() = messageState.value
}
