/*
 * Immutable record locating a quoted span within a session; every field is nullable, so any may be
 * absent.
 */
package com.ixrator.card.transcript

data class SourceAnchorDto(
    val utteranceId: String?,
    val sessionId: String?,
    val quoteSnapshot: String?,
    val speakerProfileId: String?,
    val segmentId: String?,
    val startOffsetMs: Long?,
    val endOffsetMs: Long?
)
