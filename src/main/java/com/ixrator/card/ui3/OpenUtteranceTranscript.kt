package com.ixrator.card.ui3

import com.ixrator.card.transcript.ProfileUtteranceDto

private class OpenUtteranceTranscript(
    private val u: ProfileUtteranceDto,
    private val onOpenTranscript: (String, Int) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // A tap does nothing when the session id is blank or sequenceNo is negative.
        if (u.sessionId.isNotBlank() && u.sequenceNo >= 0) {
            this.onOpenTranscript(u.sessionId, u.sequenceNo)
        }
    }
}
