package com.ixrator.card.voice

/**
 * Configuration for [Fbank]. Defaults: 16 kHz, 25 ms length / 10 ms shift, 80 mel bins,
 * 20 Hz low cut, `Nyquist - 400 Hz` high cut, 0.97 pre-emphasis.
 */
data class FbankConfig(
    val sampleRate: Int = 16_000,
    val frameLengthMs: Double = 25.0,
    val frameShiftMs: Double = 10.0,
    val numBins: Int = 80,
    val lowFreqHz: Double = 20.0,
    /** Non-positive => `Nyquist + highFreqHz` (`-400` => `Nyquist - 400`). */
    val highFreqHz: Double = -400.0,
    val preemphasisCoeff: Double = 0.97,
) {
  /**
   * Defaults: 16000*25/1000 = 400 samples; the shift is 160 samples.
   */
  val frameLength: Int
    get() = (sampleRate * frameLengthMs / 1000.0).toInt()

  val frameShift: Int
    get() = (sampleRate * frameShiftMs / 1000.0).toInt()

  /** FFT size: the frame length rounded up to the next power of two. */
  val paddedSize: Int
    get() = Integer.highestOneBit(frameLength - 1) * 2

  /**
   * The default is 8000 - 400 = 7600 Hz. Zero resolves to Nyquist itself.
   */
  val resolvedHighFreqHz: Double
    get() = if (highFreqHz > 0) highFreqHz else sampleRate / 2.0 + highFreqHz
}
