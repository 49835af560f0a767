/*
 * Per-frame voice activity verdict with its probability, loudness, noise floor, reason and model
 * version.
 */
package com.ixrator.card

data class VadDecision(
    val isSpeech: Boolean,
    val probability: Float,
    val rms: Float,
    val noiseFloor: Float,
    val reason: String,
    val modelVersion: String,
)
