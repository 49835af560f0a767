/*
 * Builds a detector for the chosen kind and supplies PCM helpers. These pad or truncate frames,
 * pack 16-bit samples into little-endian bytes, and compute normalized RMS.
 */
package com.ixrator.card

import android.content.Context
import kotlin.math.sqrt

fun createVoiceActivityDetector(
    kind: VadKind,
    context: Context? = null,
): VoiceActivityDetector =
    when (kind) {
        // Only Silero needs a Context, and passing null throws IllegalArgumentException.
        VadKind.SILERO -> SileroVoiceActivityDetector(
            context = requireNotNull(context) { "Silero VAD requires Android Context" },
        )
        VadKind.WEBRTC -> WebRtcVoiceActivityDetector()
        VadKind.ENERGY -> EnergyVoiceActivityDetector()
    }

/**
 * Shorter arrays are zero-padded at the end and longer ones are truncated. An array of the right
 * size is returned as is.
 */
internal fun ShortArray.withSize(expectedSamples: Int): ShortArray =
    if (size == expectedSamples) this else ShortArray(expectedSamples) { index -> getOrElse(index) { 0 } }

internal fun ShortArray.toLittleEndianPcm16(): ByteArray =
    ByteArray(size * 2).also { bytes ->
        forEachIndexed { index, sample ->
            val value = sample.toInt()
            bytes[index * 2] = (value and 0xFF).toByte()
            // For example, the sample -2 becomes the byte FE followed by FF.
            bytes[(index * 2) + 1] = ((value shr 8) and 0xFF).toByte()
        }
    }

internal fun calculateRms(samples: ShortArray): Float {
    if (samples.isEmpty()) {
        return 0f
    }
    var sumSquares = 0.0
    for (sample in samples) {
        val normalized = sample.toDouble() / Short.MAX_VALUE.toDouble()
        sumSquares += normalized * normalized
    }
    return sqrt(sumSquares / samples.size).toFloat()
}
