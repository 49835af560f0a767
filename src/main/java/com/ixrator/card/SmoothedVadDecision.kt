package com.ixrator.card

/**
 * Pairs a raw VAD decision with its smoothed counterpart and hangoverRemainingMillis.
 */
data class SmoothedVadDecision(
    val rawDecision: VadDecision,
    val smoothedDecision: VadDecision,
    val hangoverRemainingMillis: Long,
)
