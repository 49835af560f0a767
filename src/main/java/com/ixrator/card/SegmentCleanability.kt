/*
 * The state, upload confirmation and optional finalize time of a segment.
 */
package com.ixrator.card

data class SegmentCleanability(
    val state: String,
    val uploadConfirmed: Boolean,
    val finalizedAtUtcMs: Long?,
)
