/*
 * Holds one embedding with its source interval and model version, and serializes it to a compact
 * JSON object with six-decimal vector values.
 */
package com.ixrator.card.voice

import java.util.Locale

data class SpeakerEmbedding(
    val sequenceNo: Int,
    val startMs: Long,
    val endMs: Long,
    val vector: FloatArray,
    val modelVersion: String
) {
    /**
     * The capacity is a rough guess of about ten characters per value. Locale.US keeps the decimal
     * separator a dot whatever the device locale.
     */
    fun toJson(): String = buildString(vector.size * 10 + 16) {
        append("{\"sequenceNo\":").append(sequenceNo)
        append(",\"startMs\":").append(startMs)
        append(",\"endMs\":").append(endMs)
        append(",\"modelVersion\":\"").append(modelVersion).append('"')
        append(",\"vector\":[")
        for (i in vector.indices) {
            if (i > 0) append(',')
            append("%.6f".format(Locale.US, vector[i]))
        }
        append("]}")
    }

    /**
     * equals and hashCode compare the vector by content; the data class defaults would compare
     * only the array reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SpeakerEmbedding) return false
        return sequenceNo == other.sequenceNo &&
            startMs == other.startMs &&
            endMs == other.endMs &&
            modelVersion == other.modelVersion &&
            vector.contentEquals(other.vector)
    }

    override fun hashCode(): Int {
        var r = sequenceNo
        r = 31 * r + startMs.hashCode()
        r = 31 * r + endMs.hashCode()
        r = 31 * r + modelVersion.hashCode()
        r = 31 * r + vector.contentHashCode()
        return r
    }
}
