/*
 * Wraps the Silero VAD library as a VoiceActivityDetector, fixed at 16 kHz with 512-sample frames:
 * each PCM frame is passed through withSize for the model, classified, and returned as a
 * VadDecision along with the input's RMS.
 */
package com.ixrator.card

import android.content.Context
import com.konovalov.vad.silero.VadSilero
import com.konovalov.vad.silero.config.FrameSize
import com.konovalov.vad.silero.config.Mode
import com.konovalov.vad.silero.config.SampleRate

class SileroVoiceActivityDetector(
    private val context: Context,
    override val modelVersion: String = "silero-vad-2.0.9-cf.3"
) : VoiceActivityDetector {
    override val kind: VadKind = VadKind.SILERO

    private val vad = VadSilero(
        context,
        sampleRate = SampleRate.SAMPLE_RATE_16K,
        frameSize = FrameSize.FRAME_SIZE_512,
        mode = Mode.NORMAL
    )

    override fun reset() = Unit

    override fun accept(frame: PcmFrame): VadDecision {
        val inputRms = calculateRms(frame.samples)
        // RMS is computed on the samples as received, before withSize adapts them for the model.
        val modelFrame = frame.samples.withSize(kind.samplesPerFrame)
        val speech = vad.isSpeech(modelFrame)
        // The library gives only a yes/no answer, so probability is 0 or 1 and the noise floor is
        // always 0.
        val probability = if (speech) 1f else 0f
        return VadDecision(
            isSpeech = speech,
            probability = probability,
            rms = inputRms,
            noiseFloor = 0f,
            reason = if (speech) "silero_speech" else "silero_silence",
            modelVersion = modelVersion
        )
    }

    override fun close() {
        // Any error from closing the library is swallowed, so close does not throw.
        runCatching { vad.close() }
    }
}
