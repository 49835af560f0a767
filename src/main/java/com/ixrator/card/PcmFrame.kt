/*
 * Holds one sequenced, timestamped frame of 16-bit samples and compares frames by sample content
 * instead of array identity.
 */
package com.ixrator.card

/**
 * A fixed-size frame of signed 16-bit PCM audio.
 */
data class PcmFrame(
    val sequence: Long,
    val timestampMillis: Long,
    val sampleRateHz: Int,
    val samples: ShortArray,
) {
    /**
     * Integer division truncates: 160 samples at 16000 Hz give 10 ms, and 100 samples at 44100 Hz
     * give 2 ms. A zero rate throws ArithmeticException.
     */
    val durationMillis: Long
        get() = (samples.size * 1000L) / sampleRateHz

    /**
     * copy alone would share the array, so copyOf gives the new frame its own samples.
     */
    fun copyWithSamples(): PcmFrame = copy(samples = samples.copyOf())

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PcmFrame) return false
        return sequence == other.sequence &&
            timestampMillis == other.timestampMillis &&
            sampleRateHz == other.sampleRateHz &&
            samples.contentEquals(other.samples)
    }

    override fun hashCode(): Int {
        var result = sequence.hashCode()
        result = result * 31 + timestampMillis.hashCode()
        result = result * 31 + sampleRateHz
        result = result * 31 + samples.contentHashCode()
        return result
    }
}
