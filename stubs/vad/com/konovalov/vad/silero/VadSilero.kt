// Stand-in for the VAD library's VadSilero (com.konovalov.vad.silero): the module is not served
// on Maven Central, and its model runs through Android-only code. This one decides speech from each
// frame's energy: a frame is speech when its RMS reaches the mode's threshold.
package com.konovalov.vad.silero

import android.content.Context
import com.konovalov.vad.silero.config.FrameSize
import com.konovalov.vad.silero.config.Mode
import com.konovalov.vad.silero.config.SampleRate
import kotlin.math.sqrt

class VadSilero(
    context: Context,
    val sampleRate: SampleRate,
    val frameSize: FrameSize,
    val mode: Mode,
) {
    private var closed = false

    fun isSpeech(audioData: ShortArray): Boolean {
        check(!closed) { "VadSilero is closed" }
        require(audioData.size == frameSize.value) { "frame must hold ${frameSize.value} samples" }
        var sum = 0.0
        for (s in audioData) { val v = s / 32767.0; sum += v * v }
        return sqrt(sum / audioData.size) >= mode.minRms
    }

    fun close() { closed = true }
}
