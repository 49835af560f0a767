/*
 * String constants READY and UPLOADED, used as VAD interval state values.
 */
package com.ixrator.card.db

object VadIntervalState {
    const val READY = "READY"
    const val UPLOADED = "UPLOADED"
}
