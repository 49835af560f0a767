// Stand-in for the VAD library's WebRTC config (com.konovalov.vad.webrtc.config): only the values
// that WebRtcVoiceActivityDetector passes. The served module is native code for Android only.
package com.konovalov.vad.webrtc.config

enum class SampleRate(val value: Int) { SAMPLE_RATE_16K(16_000) }

enum class FrameSize(val value: Int) { FRAME_SIZE_320(320) }

/** How strict the speech decision is: the RMS a frame must reach to count as speech. */
enum class Mode(val minRms: Float) { VERY_AGGRESSIVE(0.04f) }
