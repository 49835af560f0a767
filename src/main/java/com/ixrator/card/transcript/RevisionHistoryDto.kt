/*
 * Pairs whole-transcript revisions with per-utterance revisions in one history.
 */
package com.ixrator.card.transcript

data class RevisionHistoryDto(
    val revisions: List<TranscriptRevisionDto>,
    val utteranceRevisions: List<UtteranceRevisionDto>,
)
