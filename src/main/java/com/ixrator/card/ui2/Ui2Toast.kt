/*
 * Holds one optional message in Compose state, so composables reading message recompose when show
 * or hide replaces it.
 */
package com.ixrator.card.ui2

import androidx.compose.runtime.mutableStateOf

/** 页内浮层提示的消息状态。 */
object Ui2Toast {
    private val messageState = mutableStateOf<String?>(null)
    val message: String? get() = messageState.value

    fun show(msg: String) { messageState.value = msg }
    fun hide() { messageState.value = null }
}
