package com.ixrator.card.voice

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow

/**
 * log-mel filterbank (fbank) features from 16-bit PCM: povey window, frames of
 * [FbankConfig.frameLength] samples every [FbankConfig.frameShift] samples,
 * remove-DC-offset, pre-emphasis, triangular mel bins, natural log.
 *
 * It is dependency-free, using a small radix-2 FFT.
 *
 * @param config feature settings (default is [FbankConfig]'s defaults).
 */
class Fbank(private val config: FbankConfig = FbankConfig()) {

  /**
   * Built on the first compute and reused for every frame; Kotlin's default lazy is synchronized.
   */
  private val window: FloatArray by lazy { poveyWindow(config.frameLength) }
  private val melBanks: Array<MelBank> by lazy { buildMelBanks() }

  /** Number of frames produced for [sampleCount] samples. */
  fun frameCount(sampleCount: Int): Int {
    val shift = config.frameShift
    // Rounds to the nearest whole shift. Example: shift 160, 16000 samples gives (16000+80)/160 =
    // 100 frames; fewer than 80 samples gives 0 frames.
    return (sampleCount + shift / 2) / shift
  }

  /**
   * Compute the log-mel filterbank matrix `[numFrames][numBins]` for 16-bit PCM [pcm].
   * Frame `f` is centred at `f*shift + shift/2`; samples outside the signal are taken
   * by reflection about its boundaries.
   */
  fun compute(pcm: ShortArray): Array<FloatArray> {
    val numFrames = frameCount(pcm.size)
    if (numFrames <= 0) return emptyArray()

    val out = Array(numFrames) { FloatArray(config.numBins) }
    val frame = FloatArray(config.frameLength)
    // Scratch buffers are shared across frames; powerSpectrum re-zeroes re and im each time.
    val re = FloatArray(config.paddedSize)
    val im = FloatArray(config.paddedSize)
    val power = FloatArray(config.paddedSize / 2)

    for (f in 0 until numFrames) {
      extractFrame(pcm, f, frame)
      removeDcOffset(frame)
      preemphasize(frame)
      applyWindow(frame)
      powerSpectrum(frame, re, im, power)
      melEnergies(power, out[f])
    }
    return out
  }

  private fun extractFrame(pcm: ShortArray, f: Int, out: FloatArray) {
    val n = pcm.size
    // With the defaults (shift 160, length 400), start = f*160 - 120. Frame 0 spans -120..279, and
    // index -1 reflects to 0.
    val start = f * config.frameShift + config.frameShift / 2 - config.frameLength / 2
    for (s in out.indices) {
      var idx = start + s
      // Half-sample reflection about the signal boundaries.
      while (idx < 0 || idx >= n) idx = if (idx < 0) -idx - 1 else 2 * n - 1 - idx
      out[s] = pcm[idx].toFloat()
    }
  }

  // Per-frame DC-offset removal.
  private fun removeDcOffset(frame: FloatArray) {
    var sum = 0.0
    for (v in frame) sum += v
    val mean = (sum / frame.size).toFloat()
    for (i in frame.indices) frame[i] -= mean
  }

  // In-place preemphasis with the first sample referenced to itself.
  private fun preemphasize(frame: FloatArray) {
    val coeff = config.preemphasisCoeff.toFloat()
    // Walks backwards so frame[i-1] is still unfiltered when it is read. frame[0] ends up as
    // frame[0]*(1-coeff).
    for (i in frame.indices.reversed()) {
      if (i > 0) frame[i] -= coeff * frame[i - 1] else frame[i] -= coeff * frame[i]
    }
  }

  private fun applyWindow(frame: FloatArray) {
    for (i in frame.indices) frame[i] *= window[i]
  }

  private fun powerSpectrum(
      frame: FloatArray,
      re: FloatArray,
      im: FloatArray,
      power: FloatArray,
  ) {
    re.fill(0f)
    im.fill(0f)
    // The rest of re stays zero, which pads 400 samples to 512.
    System.arraycopy(frame, 0, re, 0, frame.size)
    fft(re, im)
    // Keeps bins 0..paddedSize/2-1, so the Nyquist bin is dropped. Bin k sits at
    // k*sampleRate/paddedSize, which is 31.25 Hz apart with the defaults.
    for (i in power.indices) power[i] = re[i] * re[i] + im[i] * im[i]
  }

  private fun melEnergies(power: FloatArray, out: FloatArray) {
    for (b in melBanks.indices) {
      val bank = melBanks[b]
      var sum = 0.0
      for (k in bank.indices.indices) sum += bank.weights[k] * power[bank.indices[k]]
      // Floor mel energies at FLT_EPSILON before the log.
      val energy = if (sum < FLT_EPSILON) FLT_EPSILON.toDouble() else sum
      // The floor caps the output at about -15.94 instead of letting ln(0) give -infinity.
      out[b] = kotlin.math.ln(energy).toFloat()
    }
  }

  private fun buildMelBanks(): Array<MelBank> {
    val paddedSize = config.paddedSize
    val numFftBins = paddedSize / 2
    val fftBinWidth = config.sampleRate.toDouble() / paddedSize

    val melLow = melScale(config.lowFreqHz)
    val melHigh = melScale(config.resolvedHighFreqHz)
    // numBins+2 edge points make numBins+1 equal mel steps.
    val delta = (melHigh - melLow) / (config.numBins + 1)

    // Bin i is a triangle over mel-frequency centers[i..i+2].
    val centers = DoubleArray(config.numBins + 2) { melLow + delta * it }

    return Array(config.numBins) { b ->
      val left = centers[b]
      val center = centers[b + 1]
      val right = centers[b + 2]
      val indices = ArrayList<Int>(numFftBins)
      val weights = ArrayList<Float>(numFftBins)
      for (k in 0 until numFftBins) {
        val mel = melScale(fftBinWidth * k)
        // Strict bounds leave out zero-weight edges. A bank narrower than one FFT bin gets no
        // entries, so its energy is floored.
        if (mel > left && mel < right) {
          val w =
              if (mel <= center) (mel - left) / (center - left) else (right - mel) / (right - center)
          indices.add(k)
          weights.add(w.toFloat())
        }
      }
      MelBank(indices.toIntArray(), weights.toFloatArray())
    }
  }

  /** HTK mel warping `1127 * ln(1 + f/700)`. */
  private fun melScale(freq: Double): Double = 1127.0 * kotlin.math.ln(1.0 + freq / 700.0)

  /** Povey window `(0.5 - 0.5*cos(2*pi*i/(n-1)))^0.85`, computed in double. */
  private fun poveyWindow(size: Int): FloatArray {
    val out = FloatArray(size)
    for (i in 0 until size) {
      val win = 0.5 - 0.5 * cos(2.0 * PI * i / (size - 1)) // base Hann, double precision
      out[i] = win.pow(0.85).toFloat()
    }
    return out
  }

  /** Iterative radix-2 Cooley–Tukey FFT in place. [re]/[im] length must be a power of two. */
  private fun fft(re: FloatArray, im: FloatArray) {
    val n = re.size
    require(n > 0 && (n and (n - 1)) == 0) { "FFT size must be a power of two, got $n" }

    // Bit-reversal permutation.
    var j = 0
    for (i in 1 until n) {
      var bit = n shr 1
      // The infix and binds tighter than !=, so this tests j and bit.
      while (j and bit != 0) {
        j = j xor bit
        bit = bit shr 1
      }
      j = j or bit
      if (i < j) {
        var tmp = re[i]; re[i] = re[j]; re[j] = tmp
        tmp = im[i]; im[i] = im[j]; im[j] = tmp
      }
    }

    // Butterflies.
    var len = 2
    while (len <= n) {
      val ang = -2.0 * PI / len
      val wlenRe = cos(ang).toFloat()
      val wlenIm = kotlin.math.sin(ang).toFloat()
      var i = 0
      while (i < n) {
        var wRe = 1.0f
        var wIm = 0.0f
        for (k in 0 until len / 2) {
          val uRe = re[i + k]
          val uIm = im[i + k]
          val vRe = re[i + k + len / 2] * wRe - im[i + k + len / 2] * wIm
          val vIm = re[i + k + len / 2] * wIm + im[i + k + len / 2] * wRe
          re[i + k] = uRe + vRe
          im[i + k] = uIm + vIm
          re[i + k + len / 2] = uRe - vRe
          im[i + k + len / 2] = uIm - vIm
          // Twiddles advance by repeated float multiplication, so rounding grows over len/2 steps.
          val nextRe = wRe * wlenRe - wIm * wlenIm
          wIm = wRe * wlenIm + wIm * wlenRe
          wRe = nextRe
        }
        i += len
      }
      len = len shl 1
    }
  }

  private class MelBank(val indices: IntArray, val weights: FloatArray)

  companion object {
    /**
     * Float machine epsilon, 2^-23.
     */
    const val FLT_EPSILON = 1.1920929e-7f
  }
}
