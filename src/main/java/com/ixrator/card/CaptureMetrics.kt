/*
 * An immutable snapshot of audio capture and speech-gate state, whose defaults describe a capture
 * that has not started.
 */
package com.ixrator.card

data class CaptureMetrics(
    val isCaptureRunning: Boolean = false,
    val vadKind: VadKind = VadKind.SILERO,
    val gateMode: SpeechGateMode = SpeechGateMode.IDLE_LISTENING,
    val segmentCount: Int = 0,
    val preRollFrameCount: Int = 0,
    val droppedFrameCount: Long = 0,
    val lastRms: Float = 0f,
    val lastVadScore: Float = 0f,
    val lastRawDecisionIsSpeech: Boolean = false,
    val lastDecisionIsSpeech: Boolean = false,
    val confirmationMillis: Long = 0L,
    val silenceMillis: Long = 0L,
    val hangoverMillis: Int = 120,
    val confirmationRequiredMillis: Int = 1000,
    val continuationConfirmationRequiredMillis: Int = 400,
    val hangoverRemainingMillis: Long = 0L,
    val lastVadReason: String = "not_started",
    val lastVadModelVersion: String = "not_started",
    val sampleRateHz: Int = 16_000,
    val frameMillis: Int = 32,
)
