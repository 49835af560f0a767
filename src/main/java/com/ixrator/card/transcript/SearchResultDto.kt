/*
 * Describes one matched utterance: session, position, texts, time offsets and optional speaker.
 */
package com.ixrator.card.transcript

data class SearchResultDto(
    val sessionId: String,
    val sessionStartedAt: String,
    val sequenceNo: Int,
    val text: String,
    val displayText: String,
    val startOffsetMs: Long,
    val endOffsetMs: Long,
    val speakerLabel: String?,
)
