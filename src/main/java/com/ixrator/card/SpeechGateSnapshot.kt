/*
 * Immutable snapshot of a speech gate's mode, segment count, timing values and last speech
 * decision.
 */
package com.ixrator.card

data class SpeechGateSnapshot(
    val mode: SpeechGateMode,
    val segmentCount: Int,
    val lastSpeechAtMillis: Long?,
    val silenceMillis: Long,
    val confirmationMillis: Long,
    val lastDecisionIsSpeech: Boolean,
)
