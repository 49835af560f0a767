/*
 * Click action that opens the transcript at the utterance's session and sequence number.
 */
package com.ixrator.card.ui4

import com.ixrator.card.transcript.ProfileUtteranceDto

private class UtteranceOpenAction(
    private val utterance: ProfileUtteranceDto,
    private val onOpenTranscript: (String, Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A blank session id or a negative sequence number makes the click do nothing.
        if (utterance.sessionId.isNotBlank() && utterance.sequenceNo >= 0) {
            onOpenTranscript(utterance.sessionId, utterance.sequenceNo)
        }
    }
}
