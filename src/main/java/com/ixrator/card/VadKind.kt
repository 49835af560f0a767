/*
 * Lists the supported detector types, each with a display name and a frame size. Every kind uses
 * 16 samples per millisecond.
 */
package com.ixrator.card

enum class VadKind(
    val displayName: String,
    val frameMillis: Int,
    val samplesPerFrame: Int,
) {
    SILERO("Silero", frameMillis = 32, samplesPerFrame = 512),
    WEBRTC("WebRTC", frameMillis = 20, samplesPerFrame = 320),
    ENERGY("Energy", frameMillis = 20, samplesPerFrame = 320),
}
