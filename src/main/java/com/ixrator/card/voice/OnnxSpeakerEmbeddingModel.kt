/*
 * Loads an ONNX speaker-embedding model from the app's assets into a single session when
 * constructed, and runs it on feature matrices. The constructor reads the whole asset into memory
 * and builds the session with a fixed thread count and full graph optimization. embed flattens the
 * frames row by row into a [1, frames, bins] tensor, runs it, and copies the first output out.
 * close releases the session.
 */
package com.ixrator.card.voice

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.FloatBuffer

class OnnxSpeakerEmbeddingModel(context: Context) : SpeakerEmbeddingModel {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession

    override val modelVersion: String = SpeakerEmbeddingConfig.MODEL_VERSION
    override val dimension: Int = SpeakerEmbeddingConfig.EMBEDDING_DIM

    init {
        val modelBytes = context.assets.open(SpeakerEmbeddingConfig.MODEL_ASSET).use { it.readBytes() }
        val options = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(SpeakerEmbeddingConfig.NUM_THREADS)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        // The session keeps its own copy of the options, so they are closed once it is made.
        session = options.use { env.createSession(modelBytes, it) }
    }

    override fun embed(features: Array<FloatArray>): FloatArray {
        val frames = features.size
        // The bin count comes from the first row, so an empty matrix throws here. A row shorter
        // than the first makes arraycopy throw. For example, 200 frames of 80 bins give 16000
        // floats, with frame t starting at t*80.
        val bins = features[0].size
        val flat = FloatArray(frames * bins)
        for (t in 0 until frames) {
            System.arraycopy(features[t], 0, flat, t * bins, bins)
        }
        val shape = longArrayOf(1, frames.toLong(), bins.toLong())
        OnnxTensor.createTensor(env, FloatBuffer.wrap(flat), shape).use { input ->
            session.run(mapOf(SpeakerEmbeddingConfig.INPUT_NAME to input)).use { result ->
                val tensor = result[0] as OnnxTensor
                val buffer = tensor.floatBuffer
                // The floats are copied out because the result and tensor are closed when the use
                // blocks exit.
                val out = FloatArray(buffer.remaining())
                buffer.get(out)
                return out
            }
        }
    }

    override fun close() {
        // Any failure while closing is swallowed.
        runCatching { session.close() }
    }
}
