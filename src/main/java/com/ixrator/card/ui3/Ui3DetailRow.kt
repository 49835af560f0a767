/*
 * Wraps either a transcript gap or a cached utterance as one detail-list row type.
 */
package com.ixrator.card.ui3

import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.TranscriptFormat

private sealed interface Ui3DetailRow {
    data class Gap(val gap: TranscriptFormat.Gap) : Ui3DetailRow
    data class Sentence(val entity: UtteranceCacheEntity) : Ui3DetailRow
}
