/*
 * Contract for mapping a frame-by-bin feature matrix to one embedding vector; it must be closed
 * after use.
 */
package com.ixrator.card.voice

import java.io.Closeable

interface SpeakerEmbeddingModel : Closeable {

    val modelVersion: String

    val dimension: Int

    fun embed(features: Array<FloatArray>): FloatArray
}
