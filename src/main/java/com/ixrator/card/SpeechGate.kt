/*
 * Turns a stream of PCM frames, each tagged with a voice-activity decision, into segment events
 * through a small state machine. Automatic capture goes from idle to confirming on the first
 * speech frame. A segment starts only after unbroken speech fills the confirmation window, and it
 * records until non-speech has lasted the silence timeout since the last counted speech. Manual
 * capture is bracketed by startManualRecording and stopManualRecording and ignores the decisions
 * in between. The mode and timing fields are shared by accept, the manual calls, snapshot and
 * reset, and elapsed times are clamped at zero if timestamps go backwards.
 */
package com.ixrator.card

import kotlin.ranges.coerceAtLeast

/**
 * By default, 15 s of silence ends an automatic segment and 1 s of unbroken speech starts one.
 * After a non-speech frame, speech must last 400 ms before it pushes back the timeout again.
 */
class SpeechGate(
    private val silenceTimeoutMillis: Long = 15_000L,
    private val confirmationMillisRequired: Long = 1_000L,
    private val continuationConfirmationMillisRequired: Long = 400L
) {
    private var mode: SpeechGateMode = SpeechGateMode.IDLE_LISTENING
    /**
     * Timestamp the silence timeout counts from; it is set only during automatic recording and is
     * null otherwise.
     */
    private var lastSpeechAtMillis: Long? = null
    private var firstCandidateAtMillis: Long? = null
    /**
     * Start of the current run of speech frames during automatic recording; every non-speech frame
     * clears it.
     */
    private var recordingContinuationCandidateAtMillis: Long? = null
    /**
     * True once that run has lasted long enough to refresh the silence timeout.
     */
    private var recordingContinuationConfirmed = false
    private var segmentCount = 0
    private var lastDecisionIsSpeech = false

    /**
     * Passes one frame and its decision to the handler for the current mode and returns its
     * events, possibly none. preRollFrames is used only when confirmation succeeds, and it is
     * passed on without copying.
     */
    fun accept(
        frame: PcmFrame,
        decision: VadDecision,
        preRollFrames: List<PcmFrame>
    ): List<SpeechGateEvent> {
        // This is recorded before dispatch, so in manual mode it follows the detector rather than
        // the value set by startManualRecording.
        lastDecisionIsSpeech = decision.isSpeech
        return when (mode) {
            SpeechGateMode.IDLE_LISTENING -> acceptIdle(frame, decision)
            SpeechGateMode.CONFIRMING_SPEECH -> acceptConfirming(frame, decision, preRollFrames)
            SpeechGateMode.AUTO_RECORDING -> acceptRecording(frame, decision)
            SpeechGateMode.MANUAL_RECORDING -> acceptManual(frame)
        }
    }

    /**
     * Switches to manual mode from any state and drops any pending confirmation or automatic
     * segment without an end event. It counts a new segment that has no pre-roll.
     */
    fun startManualRecording(firstFrame: PcmFrame): SpeechGateEvent.SegmentStarted {
        mode = SpeechGateMode.MANUAL_RECORDING
        lastSpeechAtMillis = null
        firstCandidateAtMillis = null
        recordingContinuationCandidateAtMillis = null
        recordingContinuationConfirmed = false
        lastDecisionIsSpeech = true
        segmentCount += 1
        return SpeechGateEvent.SegmentStarted(
            preRollFrames = emptyList(),
            firstSpeechFrame = firstFrame.copyWithSamples(),
            confirmedMillis = 0L
        )
    }

    /**
     * The end event reports zero silence and is built before the state is cleared.
     */
    fun stopManualRecording(finalFrame: PcmFrame): SpeechGateEvent.SegmentEnded {
        val event = SpeechGateEvent.SegmentEnded(
            finalFrame = finalFrame.copyWithSamples(),
            silenceMillis = 0L
        )
        // The segment count is kept; only the recording state is cleared.
        mode = SpeechGateMode.IDLE_LISTENING
        firstCandidateAtMillis = null
        lastSpeechAtMillis = null
        recordingContinuationCandidateAtMillis = null
        recordingContinuationConfirmed = false
        lastDecisionIsSpeech = false
        return event
    }

    /**
     * Silence is reported only during automatic recording and confirmation time only while
     * confirming; both are 0 in every other mode.
     */
    fun snapshot(nowMillis: Long): SpeechGateSnapshot {
        return SpeechGateSnapshot(
            mode = mode,
            segmentCount = segmentCount,
            lastSpeechAtMillis = lastSpeechAtMillis,
            silenceMillis = if (mode == SpeechGateMode.AUTO_RECORDING) {
                currentSilenceMillis(nowMillis)
            } else {
                0L
            },
            confirmationMillis = if (mode == SpeechGateMode.CONFIRMING_SPEECH) {
                (nowMillis - (firstCandidateAtMillis ?: nowMillis)).coerceAtLeast(0L)
            } else {
                0L
            },
            lastDecisionIsSpeech = lastDecisionIsSpeech
        )
    }

    /**
     * Unlike the end of a segment, this also zeroes the segment count.
     */
    fun reset() {
        mode = SpeechGateMode.IDLE_LISTENING
        lastSpeechAtMillis = null
        firstCandidateAtMillis = null
        recordingContinuationCandidateAtMillis = null
        recordingContinuationConfirmed = false
        segmentCount = 0
        lastDecisionIsSpeech = false
    }

    /**
     * Non-speech frames produce nothing while idle; a speech frame opens the confirmation window
     * at its own timestamp.
     */
    private fun acceptIdle(frame: PcmFrame, decision: VadDecision): List<SpeechGateEvent> {
        if (!decision.isSpeech) {
            return emptyList()
        }
        mode = SpeechGateMode.CONFIRMING_SPEECH
        firstCandidateAtMillis = frame.timestampMillis
        return listOf(
            SpeechGateEvent.ConfirmationStarted(
                frame = frame.copyWithSamples()
            )
        )
    }

    private fun acceptConfirming(
        frame: PcmFrame,
        decision: VadDecision,
        preRollFrames: List<PcmFrame>
    ): List<SpeechGateEvent> {
        // With no stored start, the window counts from this frame, which gives 0 ms.
        val candidateAt = firstCandidateAtMillis ?: frame.timestampMillis
        val confirmedMillis = (frame.timestampMillis - candidateAt).coerceAtLeast(0L)
        // A single non-speech frame cancels the window; for example, speech at 0 and 600 followed
        // by silence at 700 cancels with 700 ms confirmed.
        if (!decision.isSpeech) {
            mode = SpeechGateMode.IDLE_LISTENING
            firstCandidateAtMillis = null
            return listOf(
                SpeechGateEvent.ConfirmationCancelled(
                    frame = frame.copyWithSamples(),
                    confirmedMillis = confirmedMillis
                )
            )
        }
        // With the 1000 ms default, speech frames at 0, 500 and 990 keep waiting, and a frame at
        // 1000 starts the segment.
        if (confirmedMillis < confirmationMillisRequired) {
            return emptyList()
        }
        mode = SpeechGateMode.AUTO_RECORDING
        firstCandidateAtMillis = null
        lastSpeechAtMillis = frame.timestampMillis
        // The opening run counts as already confirmed, so every speech frame refreshes the timeout
        // until the first non-speech frame.
        recordingContinuationCandidateAtMillis = frame.timestampMillis
        recordingContinuationConfirmed = true
        segmentCount += 1
        return listOf(
            SpeechGateEvent.SegmentStarted(
                preRollFrames = preRollFrames,
                firstSpeechFrame = frame.copyWithSamples(),
                confirmedMillis = confirmedMillis
            )
        )
    }

    /**
     * Each frame yields exactly one event: SegmentContinued, or SegmentEnded once the timeout is
     * reached.
     */
    private fun acceptRecording(frame: PcmFrame, decision: VadDecision): List<SpeechGateEvent> {
        if (decision.isSpeech) {
            // Speech only pushes back the silence timeout once it has lasted long enough.
            val candidateAt = recordingContinuationCandidateAtMillis ?: frame.timestampMillis
            recordingContinuationCandidateAtMillis = candidateAt
            val confirmedMillis = (frame.timestampMillis - candidateAt).coerceAtLeast(0L)
            // With the 400 ms default: last counted speech at 1000, silence at 2000, then speech
            // at 2100 and 2300 leaves the value at 1000, and speech at 2500 sets it to 2500.
            if (recordingContinuationConfirmed || confirmedMillis >= continuationConfirmationMillisRequired) {
                recordingContinuationConfirmed = true
                lastSpeechAtMillis = frame.timestampMillis
            }
            return listOf(
                SpeechGateEvent.SegmentContinued(
                    frame = frame.copyWithSamples()
                )
            )
        }
        // Any non-speech frame restarts the continuation count.
        recordingContinuationCandidateAtMillis = null
        recordingContinuationConfirmed = false
        val silenceMillis = currentSilenceMillis(frame.timestampMillis)
        // With the defaults and last counted speech at 1000, a non-speech frame at 16000 ends the
        // segment with 15000 ms of silence, while one at 15999 continues it.
        return if (silenceMillis >= silenceTimeoutMillis) {
            val event = SpeechGateEvent.SegmentEnded(
                finalFrame = frame.copyWithSamples(),
                silenceMillis = silenceMillis
            )
            // The segment count is kept, so the next confirmed segment increments it.
            mode = SpeechGateMode.IDLE_LISTENING
            lastSpeechAtMillis = null
            firstCandidateAtMillis = null
            recordingContinuationCandidateAtMillis = null
            recordingContinuationConfirmed = false
            listOf(event)
        } else {
            listOf(
                SpeechGateEvent.SegmentContinued(
                    frame = frame.copyWithSamples()
                )
            )
        }
    }

    private fun acceptManual(frame: PcmFrame): List<SpeechGateEvent> {
        if (segmentCount == 0) {
            segmentCount += 1
            return listOf(
                SpeechGateEvent.SegmentStarted(
                    preRollFrames = emptyList(),
                    firstSpeechFrame = frame.copyWithSamples(),
                    confirmedMillis = 0L
                )
            )
        }
        // Every frame continues the segment whatever the decision; only stopManualRecording ends
        // it.
        return listOf(
            SpeechGateEvent.SegmentContinued(
                frame = frame.copyWithSamples()
            )
        )
    }

    /**
     * Returns 0 when no speech has been counted, and is clamped at 0 if the given time is earlier
     * than the last speech.
     */
    private fun currentSilenceMillis(nowMillis: Long): Long {
        val last = lastSpeechAtMillis ?: return 0L
        return (nowMillis - last).coerceAtLeast(0L)
    }
}
