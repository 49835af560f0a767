/*
 * Reads and writes rows of the upload_jobs table, where each job tracks the upload of one segment
 * through string states. A job is stored with upsert, selected oldest-first by state, then moved
 * on by updateProgress or markVerified. The two reset queries put jobs back into the 'pending'
 * state. Every UPDATE filters by id or state, so an unmatched id changes nothing.
 */
package com.ixrator.card.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UploadJobDao {
    /**
     * The unique index on segment_id allows at most one match, so LIMIT 1 only stops the scan
     * early.
     */
    @Query("SELECT * FROM upload_jobs WHERE segment_id = :segmentId LIMIT 1")
    suspend fun bySegment(segmentId: String): UploadJobEntity?

    @Query("SELECT * FROM upload_jobs WHERE id = :jobId LIMIT 1")
    suspend fun rowById(jobId: String): UploadJobRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(job: UploadJobEntity)

    /**
     * Returns the oldest created jobs first, so a small limit drains the queue in FIFO order.
     */
    @Query(
        """
        SELECT * FROM upload_jobs
        WHERE state IN (:states)
        ORDER BY created_at_utc_ms ASC
        LIMIT :limit
        """,
    )
    suspend fun byStates(states: List<String>, limit: Int): List<UploadJobEntity>

    /**
     * Runs the same filter and order as byStates but maps the rows to UploadJobRow.
     */
    @Query(
        """
        SELECT u.* FROM upload_jobs u
        WHERE u.state IN (:states)
        ORDER BY u.created_at_utc_ms ASC
        LIMIT :limit
        """,
    )
    suspend fun pendingRows(states: List<String>, limit: Int): List<UploadJobRow>

    /**
     * Does not check next_attempt_at_utc_ms, so callers must skip jobs whose wait time has not yet
     * passed.
     */
    @Query(
        """
        SELECT uj.* FROM upload_jobs uj
        WHERE uj.state = :state
        ORDER BY uj.created_at_utc_ms ASC
        LIMIT :limit
        """,
    )
    suspend fun retryable(state: String, limit: Int): List<UploadJobEntity>

    /**
     * Every error and timing column is overwritten, so passing null clears the old value. Only
     * server_upload_id is kept when null is passed: for example, with a stored id of "u1", a call
     * with null keeps "u1".
     */
    @Query(
        """
        UPDATE upload_jobs SET
            state = :state,
            last_http_status = :httpStatus,
            last_error_code = :errorCode,
            last_error_safe_message = :errorMessage,
            next_attempt_at_utc_ms = :nextAttemptAt,
            attempt_count = :attemptCount,
            server_upload_id = COALESCE(:serverUploadId, server_upload_id),
            next_offset_bytes = :nextOffsetBytes,
            updated_at_utc_ms = :updatedAt
        WHERE id = :id
        """,
    )
    suspend fun updateProgress(
        id: String,
        state: String,
        httpStatus: Int?,
        errorCode: String?,
        errorMessage: String?,
        nextAttemptAt: Long?,
        attemptCount: Int,
        serverUploadId: String?,
        nextOffsetBytes: Long,
        updatedAt: Long,
    )

    /**
     * The states are hard-coded here, not passed in. The rows are sorted newest-updated first,
     * with the id as the final tie-breaker so the order is stable.
     */
    @Query(
        """
        SELECT id
        FROM upload_jobs
        WHERE state IN ('pending', 'uploading', 'retry_wait')
        ORDER BY updated_at_utc_ms DESC, created_at_utc_ms DESC, id DESC
        """,
    )
    suspend fun activeJobIds(): List<String>

    @Query("SELECT COUNT(*) FROM upload_jobs WHERE state IN (:states)")
    suspend fun countByStates(states: List<String>): Int

    @Query("SELECT COUNT(*) FROM upload_jobs")
    suspend fun countAll(): Int

    /**
     * COALESCE keeps the existing server segment id and verification time when null is passed.
     * last_http_status is always overwritten, and the attempt and error columns are left as they
     * were.
     */
    @Query(
        """
        UPDATE upload_jobs SET
            state = :state,
            server_segment_id = COALESCE(:serverSegmentId, server_segment_id),
            server_verified_at_utc_ms = COALESCE(:verifiedAt, server_verified_at_utc_ms),
            last_http_status = :httpStatus,
            updated_at_utc_ms = :updatedAt
        WHERE id = :id
        """,
    )
    suspend fun markVerified(
        id: String,
        state: String,
        serverSegmentId: String?,
        verifiedAt: Long?,
        httpStatus: Int?,
        updatedAt: Long,
    )

    /**
     * The id is matched whatever the current state, and the attempt count, offset, server upload
     * id and error fields are all kept.
     */
    @Query(
        """
        UPDATE upload_jobs SET
            state = 'pending',
            next_attempt_at_utc_ms = NULL,
            updated_at_utc_ms = :updatedAt
        WHERE id = :id
        """,
    )
    suspend fun resetForManualRetry(
        id: String,
        updatedAt: Long,
    )

    /**
     * Unlike the per-id reset, this touches only rows in the 'failed' state, and their attempt
     * counts stay as they were.
     */
    @Query(
        """
        UPDATE upload_jobs SET
            state = 'pending',
            next_attempt_at_utc_ms = NULL,
            updated_at_utc_ms = :updatedAt
        WHERE state = 'failed'
        """,
    )
    suspend fun resetAllFailedForRetry(updatedAt: Long)
}
