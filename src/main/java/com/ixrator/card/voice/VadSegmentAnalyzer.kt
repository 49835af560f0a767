/*
 * Turns 16 kHz PCM into padded, merged speech intervals by passing 32 ms frames to a voice
 * activity detector. An interval opens on the first speech frame and closes once silence reaches
 * the gap. Short intervals are dropped, and the rest are padded, clamped to the media length and
 * merged. analyzeWithSilero returns an empty list on any failure.
 */
package com.ixrator.card.voice

import ai.onnxruntime.OrtException
import android.content.Context
import android.util.Log
import com.ixrator.card.PcmFrame
import com.ixrator.card.VadKind
import com.ixrator.card.VoiceActivityDetector
import com.ixrator.card.createVoiceActivityDetector

class VadSegmentAnalyzer(
    private val detector: VoiceActivityDetector,
    private val config: Config = Config(),
) {
    data class Config(
        val silenceGapMs: Long = VadAnalysisConfig.SILENCE_GAP_MS,
        val minSpeechMs: Long = VadAnalysisConfig.MIN_SPEECH_MS,
        val speechPadMs: Long = VadAnalysisConfig.SPEECH_PAD_MS,
    )

    /**
     * The gap must be positive; a zero minimum or zero padding turns that step off.
     */
    init {
        require(config.silenceGapMs > 0) { "silenceGapMs must be positive" }
        require(config.minSpeechMs >= 0) { "minSpeechMs must not be negative" }
        require(config.speechPadMs >= 0) { "speechPadMs must not be negative" }
    }

    @Throws(OrtException::class)
    fun analyze(pcm: ShortArray, totalDurationMs: Long? = null): List<VadInterval> {
        // Detector state carries across frames, so it is cleared before each run.
        detector.reset()
        val frameSize = VadAnalysisConfig.FRAME_SAMPLES
        val frameMs = VadAnalysisConfig.FRAME_MS
        // Frame count rounds up: 1000 ms gives (1000+31)/32 = 32 frames. A duration longer than
        // pcm is cut short by the break below.
        val totalFrames = totalDurationMs
            ?.let { ((it + frameMs - 1) / frameMs).toInt() }
            ?: ((pcm.size + frameSize - 1) / frameSize)
        val result = ArrayList<VadInterval>()
        var speechStartMs: Long? = null
        var speechEndMs = 0L
        var silenceRunMs = 0L
        var seq = 0L

        // The detector receives copyOf(window), so refilling this buffer never changes a frame it
        // has already accepted.
        val window = ShortArray(frameSize)
        for (i in 0 until totalFrames) {
            val start = i * frameSize
            if (start >= pcm.size) break
            val copyLen = minOf(frameSize, pcm.size - start)
            if (copyLen == frameSize) {
                pcm.copyInto(window, 0, start, start + frameSize)
            } else {
                // A partial last frame is zero-padded, so 100 leftover samples get 412 zeros.
                java.util.Arrays.fill(window, 0)
                pcm.copyInto(window, 0, start, start + copyLen)
            }
            // Times come from the frame index, so a padded last frame still counts as 32 ms.
            val offsetMs = i * frameMs
            val endMs = offsetMs + frameMs
            val decision = detector.accept(PcmFrame(seq++, offsetMs, VadAnalysisConfig.SAMPLE_RATE_HZ, window.copyOf()))
            if (decision.isSpeech) {
                if (speechStartMs == null) speechStartMs = offsetMs
                speechEndMs = endMs
                silenceRunMs = 0L
            } else {
                silenceRunMs += frameMs
                // With a 500 ms gap, 16 silent frames (512 ms) close the interval, and 15 frames
                // (480 ms) do not.
                if (speechStartMs != null && silenceRunMs >= config.silenceGapMs) {
                    result += VadInterval(speechStartMs, speechEndMs)
                    speechStartMs = null
                    silenceRunMs = 0L
                }
            }
        }
        // Speech still open at the end of input closes at its last speech frame.
        speechStartMs?.let { result += VadInterval(it, speechEndMs) }

        // Without a duration, length comes from samples: 48000 gives 3000 ms.
        val mediaDurationMs = totalDurationMs ?: (pcm.size * 1_000L / VadAnalysisConfig.SAMPLE_RATE_HZ)
        // The filter runs before padding, so a raw 480 ms span is dropped even though padding
        // would make it 1040 ms.
        return mergeIntervals(result
            .filter { it.endMs - it.startMs >= config.minSpeechMs }
            .map {
                VadInterval(
                    startMs = (it.startMs - config.speechPadMs).coerceAtLeast(0L),
                    endMs = (it.endMs + config.speechPadMs).coerceAtMost(mediaDurationMs),
                )
            })
    }

    fun toJson(intervals: List<VadInterval>): String = intervals.joinToString(",", "[", "]") { it.toJson() }

    private fun mergeIntervals(intervals: List<VadInterval>): List<VadInterval> {
        val merged = ArrayList<VadInterval>()
        for (interval in intervals) {
            val prev = merged.lastOrNull()
            // Input is ordered by start; padding can overlap neighbours, since a 512 ms gap minus
            // 2×280 ms falls below zero.
            if (prev != null && interval.startMs <= prev.endMs) {
                if (interval.endMs > prev.endMs) {
                    merged[merged.lastIndex] = VadInterval(prev.startMs, interval.endMs)
                }
            } else {
                merged += interval
            }
        }
        return merged
    }

    companion object {
        private const val TAG = "vmc-vad-offline"

        fun toIntervalJson(intervals: List<VadInterval>): String =
            intervals.joinToString(",", "[", "]") { it.toJson() }

        fun analyzeWithSilero(context: Context, pcm: ShortArray, totalDurationMs: Long? = null): List<VadInterval> {
            // If detector creation fails, this logs and returns empty without analysing.
            val detector = runCatching { createVoiceActivityDetector(VadKind.SILERO, context) }
                .onFailure { Log.w(TAG, "silero detector unavailable: ${it.message}") }
                .getOrElse { return emptyList() }
            // Any analysis error yields an empty list; the detector is closed either way, and
            // errors from closing it are ignored.
            return try {
                VadSegmentAnalyzer(detector).analyze(pcm, totalDurationMs)
            } catch (t: Throwable) {
                Log.w(TAG, "offline vad failed: ${t.message}")
                emptyList()
            } finally {
                runCatching { detector.close() }
            }
        }
    }
}
