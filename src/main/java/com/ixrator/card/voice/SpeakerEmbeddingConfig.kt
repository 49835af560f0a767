/*
 * Holds the constants shared by the embedder and the ONNX model: asset and version names, sample
 * rate, vector size, and limits on clips, intervals and frames.
 */
package com.ixrator.card.voice

object SpeakerEmbeddingConfig {

    const val MODEL_ASSET: String = "campplus_zh_en_fp16.onnx"

    const val MODEL_VERSION: String = "campplus_zh_en_fp16"

    const val SAMPLE_RATE_HZ: Int = 16_000

    const val EMBEDDING_DIM: Int = 192

    const val MIN_CLIP_MS: Long = 500L

    const val MAX_INTERVALS: Int = 2000

    const val MAX_FRAMES: Int = 3000

    const val INPUT_NAME: String = "x"

    const val OUTPUT_NAME: String = "embedding"

    const val NUM_THREADS: Int = 2
}
