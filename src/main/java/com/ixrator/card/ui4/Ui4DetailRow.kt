/*
 * A private sealed row type that lets one list hold cached sentences and transcript gaps and
 * branch exhaustively over them.
 */
package com.ixrator.card.ui4

import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.TranscriptFormat

/**
 * In-memory detail-screen row (sentence or gap).
 */
private sealed interface Ui4DetailRow {

    data class Sentence(val entity: UtteranceCacheEntity) : Ui4DetailRow

    data class Gap(val gap: TranscriptFormat.Gap) : Ui4DetailRow
}
