/*
 * Smooths raw voice activity decisions by keeping a frame marked as speech for a fixed hangover
 * period after the last raw speech frame. Each accept call either refreshes the remembered speech
 * timestamp or measures the time since it. Calling reset clears that timestamp, so the next stream
 * starts with no hangover.
 */
package com.ixrator.card

class VadHangoverSmoother(
    private val hangoverMillis: Long,
) {
    private var lastRawSpeechAtMillis: Long? = null

    init {
        require(hangoverMillis >= 0) { "hangoverMillis must not be negative" }
    }

    fun reset() {
        lastRawSpeechAtMillis = null
    }

    fun accept(
        frame: PcmFrame,
        rawDecision: VadDecision,
    ): SmoothedVadDecision {
        if (rawDecision.isSpeech) {
            lastRawSpeechAtMillis = frame.timestampMillis
            return SmoothedVadDecision(
                rawDecision = rawDecision,
                smoothedDecision = rawDecision,
                hangoverRemainingMillis = hangoverMillis,
            )
        }

        val lastSpeech = lastRawSpeechAtMillis
        // For example, with a 300 ms hangover and last speech at 1000, a frame at 1200 has 100 ms
        // remaining and stays speech. A frame at 1400 clamps to 0 and stays silent.
        val remaining = if (lastSpeech != null) {
            (hangoverMillis - (frame.timestampMillis - lastSpeech)).coerceAtLeast(0L)
        } else {
            0L
        }
        // Keep reporting speech while still inside the hangover window after the last real speech frame.
        val smoothed = if (remaining > 0L) {
            rawDecision.copy(isSpeech = true, reason = "hangover_keep_${remaining}ms")
        } else {
            rawDecision
        }
        return SmoothedVadDecision(
            rawDecision = rawDecision,
            smoothedDecision = smoothed,
            hangoverRemainingMillis = remaining,
        )
    }
}
