// Stand-in for the VAD library's VadWebRTC (com.konovalov.vad.webrtc): the served module is JNI
// code built for Android only and cannot load on a desktop JVM. This one decides speech from each
// frame's energy (16-bit little-endian PCM): a frame is speech when its RMS reaches the mode's
// threshold.
package com.konovalov.vad.webrtc

import com.konovalov.vad.webrtc.config.FrameSize
import com.konovalov.vad.webrtc.config.Mode
import com.konovalov.vad.webrtc.config.SampleRate
import kotlin.math.sqrt

class VadWebRTC(
    val sampleRate: SampleRate,
    val frameSize: FrameSize,
    val mode: Mode,
) {
    private var closed = false

    fun isSpeech(audioData: ByteArray): Boolean {
        check(!closed) { "VadWebRTC is closed" }
        require(audioData.size == frameSize.value * 2) { "frame must hold ${frameSize.value} samples" }
        var sum = 0.0
        for (i in 0 until frameSize.value) {
            val v = ((audioData[2 * i].toInt() and 0xFF) or (audioData[2 * i + 1].toInt() shl 8)).toShort() / 32767.0
            sum += v * v
        }
        return sqrt(sum / frameSize.value) >= mode.minRms
    }

    fun close() { closed = true }
}
