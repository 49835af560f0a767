/*
 * Two fixed state strings, each equal to its constant's name.
 */
package com.ixrator.card.db

object SpeakerEmbeddingState {
    const val READY = "READY"
    const val UPLOADED = "UPLOADED"
}
