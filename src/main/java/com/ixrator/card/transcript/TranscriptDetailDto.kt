/*
 * Holds one session's summary, its segments, an audio-segments flag and an optional transcript.
 */
package com.ixrator.card.transcript

data class TranscriptDetailDto(
    val session: SessionSummaryDto,
    val hasAudioSegments: Boolean,
    val segments: List<SegmentInfo>,
    val transcript: TranscriptDto?
)
