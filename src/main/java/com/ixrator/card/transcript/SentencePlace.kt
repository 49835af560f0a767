/*
 * Holds a sentence's sequence numbers with two start/end millisecond pairs, plain and absolute.
 */
package com.ixrator.card.transcript

data class SentencePlace(
    val sequenceNo: Int,
    val segmentSequenceNo: Int,
    val startMs: Long,
    val endMs: Long,
    val absoluteStartMs: Long,
    val absoluteEndMs: Long,
)
