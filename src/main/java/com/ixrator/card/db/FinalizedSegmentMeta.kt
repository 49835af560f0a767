package com.ixrator.card.db

/**
 * Metadata describing a finalized recording segment of a session.
 */
data class FinalizedSegmentMeta(
    val sessionId: String,
    val segmentIndex: Int,
    val mode: RecordingMode,
    val startedAtUtcMs: Long,
    val startedElapsedNs: Long,
    val endedAtUtcMs: Long,
    val endedElapsedNs: Long,
    val firstFrameIndex: Long,
    val lastFrameIndex: Long,
    val sampleRateHz: Int,
    val vadKind: String,
    val relativePath: String,
    val sizeBytes: Long,
    /**
     * Number of overlap frames prepended before this segment's own frames; 0 by default.
     */
    val overlapFramesBefore: Int = 0,
)
