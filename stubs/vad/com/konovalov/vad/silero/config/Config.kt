// Stand-in for the VAD library's Silero config (com.konovalov.vad.silero.config): only the values
// that SileroVoiceActivityDetector passes. The library's Silero module is not served on Maven Central.
package com.konovalov.vad.silero.config

enum class SampleRate(val value: Int) { SAMPLE_RATE_16K(16_000) }

enum class FrameSize(val value: Int) { FRAME_SIZE_512(512) }

/** How strict the speech decision is: the RMS a frame must reach to count as speech. */
enum class Mode(val minRms: Float) { NORMAL(0.02f) }
