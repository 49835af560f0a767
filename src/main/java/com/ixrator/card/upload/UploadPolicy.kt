package com.ixrator.card.upload

import kotlin.random.Random

/**
 * Pure upload policy: scheduling from the listening start time, backoff
 * math, error classification and chunk planning.
 */
object UploadPolicy {

    /** Default scheduled check every 30 minutes from listening-started time. */
    const val CHECK_INTERVAL_MS = 30 * 60 * 1000L

    const val MAX_ATTEMPTS = 20

    /** Exponential backoff base and cap. */
    const val BASE_BACKOFF_MS = 5_000L
    const val MAX_BACKOFF_MS = 60L * 60 * 1000

    /** Jitter added to each backoff: ±2 seconds. */
    const val JITTER_MS = 2_000L

    const val CHUNK_SIZE = 256 * 1024

    /** Next check is one interval after listening started. */
    fun nextCheckAtUtcMs(listeningStartedAtUtcMs: Long): Long =
        listeningStartedAtUtcMs + CHECK_INTERVAL_MS

    fun shouldCheck(nowUtcMs: Long, nextCheckAtUtcMs: Long): Boolean =
        nowUtcMs >= nextCheckAtUtcMs

    /** Backoff for a given attempt count, with jitter, never below one second. */
    fun backoffDelayMs(attemptCount: Int, random: Random = Random.Default): Long {
        val exp = (attemptCount.coerceIn(0, 12)).let { shift ->
            (BASE_BACKOFF_MS * (1L shl shift)).coerceAtMost(MAX_BACKOFF_MS)
        }
        val jitter = random.nextLong(-JITTER_MS, JITTER_MS + 1)
        return (exp + jitter).coerceAtLeast(1_000L)
    }

    /**
     * Classify an upload failure. httpStatus null == transport failure /
     * unknown → retryable.
     */
    fun classify(httpStatus: Int?, errorCode: String? = null): UploadErrorClass = when {
        httpStatus == null -> UploadErrorClass.RETRYABLE
        errorCode == "SEGMENT_ALREADY_VERIFIED" -> UploadErrorClass.ALREADY_DONE
        errorCode == "VALIDATION_FAILED" -> UploadErrorClass.NON_RETRYABLE
        errorCode in RETRYABLE_CODES -> UploadErrorClass.RETRYABLE
        httpStatus == 401 -> UploadErrorClass.AUTH_REQUIRED
        httpStatus in 200..299 -> UploadErrorClass.ALREADY_DONE
        httpStatus == 409 || httpStatus == 422 -> UploadErrorClass.NON_RETRYABLE
        else -> UploadErrorClass.RETRYABLE
    }

    /** Server codes that indicate transient/conflict states worth retrying. */
    private val CONFLICT_RETRY_CODES = setOf(
        "UPLOAD_OFFSET_MISMATCH", "UPLOAD_HASH_MISMATCH", "UPLOAD_SIZE_MISMATCH",
    )
    private val RETRYABLE_CODES = CONFLICT_RETRY_CODES + "IDEMPOTENCY_KEY_REUSED"

    /** True when a conflict code has used up MAX_ATTEMPTS attempts. */
    fun shouldGiveUp(attemptCount: Int, errorCode: String?): Boolean =
        errorCode in CONFLICT_RETRY_CODES && attemptCount >= MAX_ATTEMPTS

    /** Split a byte size into sequential [start, endExclusive) chunk ranges. */
    fun chunkPlan(byteSize: Long, chunkSize: Int = CHUNK_SIZE): List<ChunkRange> {
        if (byteSize <= 0) return emptyList()
        val size = chunkSize.coerceAtLeast(1).toLong()
        val ranges = ArrayList<ChunkRange>()
        var start = 0L
        while (start < byteSize) {
            val end = minOf(start + size, byteSize)
            ranges.add(ChunkRange(start, end))
            start = end
        }
        return ranges
    }
}
