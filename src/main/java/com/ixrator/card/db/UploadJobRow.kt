/*
 * Flat row joining an upload job's progress and retry status with the segment and session details
 * it uploads; the nullable fields may be absent on a given row.
 */
package com.ixrator.card.db

/**
 * As a data class, equality and copy() cover every field listed here.
 */
data class UploadJobRow(
    val jobId: String,
    val state: String,
    val nextOffsetBytes: Long,
    val attemptCount: Int,
    val nextAttemptAtUtcMs: Long?,
    val lastErrorCode: String?,
    val lastErrorSafeMessage: String?,
    val segmentId: String,
    val relativePath: String,
    val sizeBytes: Long?,
    val sha256: String?,
    val codec: String,
    val sampleRateHz: Int,
    val channelCount: Int,
    val sequenceNo: Int,
    val filename: String,
    val durationMs: Long?,
    val startedAtUtcMs: Long,
    val endedAtUtcMs: Long?,
    val sessionId: String,
    val mode: String,
    val timezoneId: String
)
