package com.ixrator.card.voice

import android.content.Context
import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * On-device self-check of the speaker-embedding chain: [Fbank], [OnnxSpeakerEmbeddingModel] and
 * [SpeakerEmbedder]. Feeds a deterministic [DURATION_MS] broadband signal (multi-tone mix plus LCG
 * noise) through the chain and writes the produced vector, together with the frame count, the
 * first fbank frame and the model version, as JSON to [REPORT_FILE] in the app cache directory.
 *
 * Returns a short `dim/frames/norm` summary of the same run.
 */
object SpeakerSelfCheck {
    const val REPORT_FILE = "speaker-selfcheck.json"
    const val DURATION_MS = 4000L
    const val SAMPLE_RATE_HZ = 16000

    // Wide-spectrum tone mix plus a constant LCG noise seed, so the signal is deterministic and
    // reaches every filterbank channel.
    private val TONES_HZ = doubleArrayOf(220.0, 880.0, 2500.0, 5200.0)

    fun signal(): ShortArray {
        // 4000 ms at 16 kHz gives 64000 samples.
        val n = (SAMPLE_RATE_HZ * DURATION_MS / 1000L).toInt()
        val out = ShortArray(n)
        var state = 20_261_009L
        for (i in out.indices) {
            val t = i.toDouble() / SAMPLE_RATE_HZ
            var s = 0.0
            // Four tones at 0.22 peak at 0.88. With noise under 0.02 the sum stays within 0.90, so
            // the clamp below is only a guard.
            for (f in TONES_HZ) s += 0.22 * sin(2.0 * PI * f * t)
            // The state is kept to 31 bits, so the product stays below 2^61 and never overflows a
            // Long.
            state = (state * 1_103_515_245L + 12_345L) and 0x7fff_ffffL
            // Bits 8..23 give 0..65535, shifted to roughly -1..1.
            val noise = (((state shr 8) and 0xffff) - 32768) / 32768.0
            s += 0.02 * noise
            out[i] = (s * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    /** Runs the full chain, writes the JSON report and returns a short summary. */
    fun run(context: Context): String {
        val pcm = signal()
        val intervals = listOf(VadInterval(0L, DURATION_MS))
        val fbank = Fbank()
        val frames = fbank.compute(pcm)
        // use closes the model even when returning from inside the block.
        OnnxSpeakerEmbeddingModel(context).use { model ->
            val embedder = SpeakerEmbedder(model, fbank)
            // If no embedding comes back, the report has dim 0 and norm 0.
            val emb = embedder.embed(pcm, intervals).firstOrNull()
            val vector = emb?.vector ?: FloatArray(0)
            val norm = sqrt(vector.fold(0.0) { acc, v -> acc + v.toDouble() * v }).toFloat()

            // First frame's first 8 filterbank channels, for checking the fbank output directly.
            val fbankFrame0 = if (frames.isEmpty()) "[]"
                else (0 until minOf(8, frames[0].size)).joinToString(",", "[", "]") { fmt(frames[0][it]) }

            val vectorJson = vector.indices.joinToString(",", "[", "]") { fmt(vector[it]) }
            val report = buildString {
                append("{\"dim\":").append(vector.size)
                append(",\"frames\":").append(frames.size)
                append(",\"bins\":").append(if (frames.isEmpty()) 0 else frames[0].size)
                append(",\"norm\":").append(fmt(norm))
                append(",\"modelVersion\":\"").append(SpeakerEmbeddingConfig.MODEL_VERSION).append("\"")
                append(",\"fbankFrame0\":").append(fbankFrame0)
                append(",\"vector\":").append(vectorJson)
                append("}")
            }
            File(context.cacheDir, REPORT_FILE).writeText(report, Charsets.UTF_8)

            return "dim=${vector.size} frames=${frames.size} norm=${fmt(norm)}"
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator, so the JSON stays parseable.
     */
    private fun fmt(v: Float) = String.format(Locale.US, "%.6f", v)
}
