/*
 * Shared offline VAD constants; 512 samples at 16 kHz make one 32 ms frame.
 */
package com.ixrator.card.voice

object VadAnalysisConfig {
    const val SAMPLE_RATE_HZ = 16_000
    const val FRAME_MS = 32L
    const val FRAME_SAMPLES = 512
    const val SILENCE_GAP_MS = 500L
    const val MIN_SPEECH_MS = 500L
    const val SPEECH_PAD_MS = 280L
    const val MAX_ANALYSIS_MS = 30L * 60L * 1_000L
}
