package com.ixrator.card

/**
 * The four states SpeechGate switches between while gating audio frames.
 */
enum class SpeechGateMode {
    IDLE_LISTENING,
    CONFIRMING_SPEECH,
    AUTO_RECORDING,
    MANUAL_RECORDING
}
