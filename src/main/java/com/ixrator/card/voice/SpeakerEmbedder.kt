/*
 * Turns PCM audio plus voice-activity intervals into speaker embeddings, one per usable interval.
 * For each interval it cuts out the samples, computes filterbank features, optionally subtracts
 * the per-bin mean, runs the model, and optionally scales the vector to unit length. An interval
 * is skipped rather than failing when it is too short, maps to no samples, gives no features or
 * too many frames, or yields a vector of the wrong size. So the output can be shorter than the
 * input.
 */
package com.ixrator.card.voice

import kotlin.math.sqrt

class SpeakerEmbedder(
    private val model: SpeakerEmbeddingModel,
    private val fbank: Fbank = Fbank(),
    private val config: Config = Config()
) {

    data class Config(
        val sampleRateHz: Int = SpeakerEmbeddingConfig.SAMPLE_RATE_HZ,
        val minClipMs: Long = SpeakerEmbeddingConfig.MIN_CLIP_MS,
        val maxIntervals: Int = SpeakerEmbeddingConfig.MAX_INTERVALS,
        val maxFrames: Int = SpeakerEmbeddingConfig.MAX_FRAMES,
        val expectedDimension: Int = SpeakerEmbeddingConfig.EMBEDDING_DIM,
        val normalize: Boolean = true,
        val applyCmn: Boolean = true
    )

    fun embed(pcm: ShortArray, intervals: List<VadInterval>): List<SpeakerEmbedding> {
        if (pcm.isEmpty() || intervals.isEmpty()) return emptyList()
        val result = ArrayList<SpeakerEmbedding>(intervals.size)
        for ((index, interval) in intervals.withIndex()) {
            // The limit counts positions in the input list, skipped intervals included.
            if (index >= config.maxIntervals) break
            if (interval.endMs - interval.startMs < config.minClipMs) continue
            val clip = slice(pcm, interval) ?: continue
            if (clip.isEmpty()) continue
            val features = fbank.compute(clip)
            if (features.isEmpty()) continue
            // Overlong clips are dropped, not truncated.
            if (features.size > config.maxFrames) continue
            if (config.applyCmn) applyCmn(features)
            val vector = model.embed(features)
            if (vector.size != config.expectedDimension) continue
            if (config.normalize) l2Normalize(vector)
            result.add(
                SpeakerEmbedding(
                    sequenceNo = index,
                    startMs = interval.startMs,
                    endMs = interval.endMs,
                    vector = vector,
                    modelVersion = model.modelVersion
                )
            )
        }
        return result
    }

    private fun slice(pcm: ShortArray, interval: VadInterval): ShortArray? {
        val rate = config.sampleRateHz
        // The multiply happens in Long before dividing. For example, 1500 ms at 16000 Hz gives
        // sample 24000.
        val startSample = ((interval.startMs * rate) / 1000L).toInt()
        val endSample = ((interval.endMs * rate) / 1000L).toInt()
        // Clamping keeps the cut inside the recording. An interval lying wholly outside it, or
        // reversed, ends up with end <= start and returns null.
        val safeStart = startSample.coerceIn(0, pcm.size)
        val safeEnd = endSample.coerceIn(0, pcm.size)
        if (safeEnd <= safeStart) return null
        return pcm.copyOfRange(safeStart, safeEnd)
    }

    // Subtracts the per-bin mean over all frames, in place.
    private fun applyCmn(features: Array<FloatArray>) {
        // Relies on the caller having rejected empty features, and assumes every row has the first
        // row's length.
        val bins = features[0].size
        val sum = DoubleArray(bins)
        for (row in features) {
            for (b in 0 until bins) sum[b] += row[b].toDouble()
        }
        val mean = FloatArray(bins)
        val frames = features.size
        for (b in 0 until bins) mean[b] = (sum[b] / frames).toFloat()
        for (row in features) {
            for (b in 0 until bins) row[b] -= mean[b]
        }
    }

    private fun l2Normalize(vector: FloatArray) {
        var norm = 0.0
        for (v in vector) norm += v.toDouble() * v.toDouble()
        norm = sqrt(norm)
        // A zero vector is left unchanged to avoid dividing by zero.
        if (norm <= 0.0) return
        val inv = (1.0 / norm).toFloat()
        for (i in vector.indices) vector[i] *= inv
    }
}
