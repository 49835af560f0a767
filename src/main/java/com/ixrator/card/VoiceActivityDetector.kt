/*
 * Contract for per-frame voice activity detectors. The accept method may throw OrtException, and
 * close does nothing by default.
 */
package com.ixrator.card

import ai.onnxruntime.OrtException

interface VoiceActivityDetector {
    val kind: VadKind
    val modelVersion: String

    @Throws(OrtException::class)
    fun accept(frame: PcmFrame): VadDecision

    fun reset()

    fun close() {}
}
