/*
 * Classifies PCM frames as speech by comparing each frame's RMS with an adaptive threshold. The
 * threshold is the larger of a fixed minimum and a tracked noise floor times a ratio.
 */
package com.ixrator.card

class EnergyVoiceActivityDetector(
    private val speechRmsThreshold: Float = 0.045f,
    private val speechRatio: Float = 3f,
    override val modelVersion: String = "energy-vad-0.3.4-confirmed",
) : VoiceActivityDetector {
    override val kind: VadKind = VadKind.ENERGY
    private var noiseFloor = 0.012f

    override fun reset() {
        noiseFloor = 0.012f
    }

    override fun accept(frame: PcmFrame): VadDecision {
        val rms = calculateRms(frame.samples)
        val adaptiveThreshold = maxOf(speechRmsThreshold, noiseFloor * speechRatio)
        val isSpeech = rms >= adaptiveThreshold
        if (!isSpeech) {
            // Only non-speech frames feed this slow 5% moving average, so speech does not raise
            // the threshold.
            noiseFloor = noiseFloor * 0.95f + rms * 0.05f
        }
        // Probability reaches 1 at 1.8 times the threshold; with the defaults the threshold is
        // max(0.045, 0.036) = 0.045, and an RMS of 0.045 gives about 0.56.
        val probability = (rms / (adaptiveThreshold * 1.8f)).coerceIn(0f, 1f)
        return VadDecision(
            isSpeech = isSpeech,
            probability = probability,
            rms = rms,
            noiseFloor = noiseFloor,
            reason = if (isSpeech) "energy_above_threshold" else "below_threshold",
            modelVersion = modelVersion,
        )
    }
}
