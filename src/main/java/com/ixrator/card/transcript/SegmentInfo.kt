/*
 * Immutable record of one segment's id, order number, millisecond duration and audio flag.
 */
package com.ixrator.card.transcript

data class SegmentInfo(val segmentId: String, val sequenceNo: Int, val durationMs: Long, val hasAudio: Boolean)
