/*
 * Click callback that opens one utterance's transcript at its session and sequence number.
 */
package com.ixrator.card.ui3

import com.ixrator.card.transcript.ProfileUtteranceDto

private class OpenUtteranceTranscript(
    private val utterance: ProfileUtteranceDto,
    private val onOpenTranscript: (String, Int) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Does nothing for a blank session id or a negative sequence number, e.g. sequenceNo -1.
        if (utterance.sessionId.isNotBlank() && utterance.sequenceNo >= 0) {
            this.onOpenTranscript(utterance.sessionId, utterance.sequenceNo)
        }
    }
}
