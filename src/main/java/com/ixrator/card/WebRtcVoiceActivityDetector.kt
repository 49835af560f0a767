/*
 * Adapts a WebRTC VAD instance, fixed at 16 kHz, 320-sample frames and very aggressive mode, to
 * the VoiceActivityDetector interface. Each frame becomes a VadDecision carrying its RMS and a
 * yes/no speech verdict. reset does nothing because no per-stream state is kept here, and close
 * ignores failures from the library.
 */
package com.ixrator.card

import com.konovalov.vad.webrtc.VadWebRTC
import com.konovalov.vad.webrtc.config.FrameSize
import com.konovalov.vad.webrtc.config.Mode
import com.konovalov.vad.webrtc.config.SampleRate

class WebRtcVoiceActivityDetector(
    override val modelVersion: String = "webrtc-vad-2.0.9-cf.3",
) : VoiceActivityDetector {

    override val kind: VadKind = VadKind.WEBRTC

    private val vad: VadWebRTC = VadWebRTC(
        sampleRate = SampleRate.SAMPLE_RATE_16K,
        frameSize = FrameSize.FRAME_SIZE_320,
        mode = Mode.VERY_AGGRESSIVE,
    )

    override fun reset() = Unit

    override fun accept(frame: PcmFrame): VadDecision {
        // RMS is taken before resizing, so it reflects only the frame's own samples.
        val rms = calculateRms(frame.samples)
        // The frame is brought to kind.samplesPerFrame before being converted to little-endian
        // 16-bit bytes for the library.
        val padded = frame.samples.withSize(kind.samplesPerFrame)
        val isSpeech = vad.isSpeech(padded.toLittleEndianPcm16())
        // The library answers only yes or no, so probability is 0 or 1 and no noise floor is tracked.
        return VadDecision(
            isSpeech = isSpeech,
            probability = if (isSpeech) 1f else 0f,
            rms = rms,
            noiseFloor = 0f,
            reason = if (isSpeech) "webrtc_speech" else "webrtc_silence",
            modelVersion = modelVersion,
        )
    }

    override fun close() {
        runCatching { vad.close() }
    }
}
