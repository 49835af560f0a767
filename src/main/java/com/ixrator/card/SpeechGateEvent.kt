/*
 * Events SpeechGate returns per frame: a confirmation window opening or being cancelled, then a
 * segment starting, continuing frame by frame, and ending after silence or a manual stop.
 */
package com.ixrator.card

sealed interface SpeechGateEvent {
    data class ConfirmationStarted(
        val frame: PcmFrame
    ) : SpeechGateEvent

    data class ConfirmationCancelled(
        val frame: PcmFrame,
        val confirmedMillis: Long
    ) : SpeechGateEvent

    data class SegmentStarted(
        val preRollFrames: List<PcmFrame>,
        val firstSpeechFrame: PcmFrame,
        val confirmedMillis: Long
    ) : SpeechGateEvent

    data class SegmentContinued(
        val frame: PcmFrame
    ) : SpeechGateEvent

    data class SegmentEnded(
        val finalFrame: PcmFrame,
        val silenceMillis: Long
    ) : SpeechGateEvent
}
