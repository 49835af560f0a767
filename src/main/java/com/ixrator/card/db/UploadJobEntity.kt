/*
 * Defines the Room row for an upload job: the segment being sent, its string state, the resume
 * offset, retry bookkeeping, the last error and the server's verification result. UploadJobDao
 * reads and updates these columns by name, so renaming a ColumnInfo value breaks its SQL.
 */
package com.ixrator.card.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique segment_id index allows one job per segment; the state index serves the DAO's state
 * filters.
 */
@Entity(
        tableName = "upload_jobs",
        indices = [Index(value = ["segment_id"], unique = true), Index(value = ["state"])],
)
/**
 * All server-assigned and error fields are nullable until the server or a failure fills them in.
 */
data class UploadJobEntity(
        @PrimaryKey @ColumnInfo(name = "id") val id: String,
        @ColumnInfo(name = "segment_id") val segmentId: String,
        @ColumnInfo(name = "state") val state: String,
        @ColumnInfo(name = "server_upload_id") val serverUploadId: String?,
        @ColumnInfo(name = "next_offset_bytes") val nextOffsetBytes: Long,
        @ColumnInfo(name = "attempt_count") val attemptCount: Int,
        @ColumnInfo(name = "next_attempt_at_utc_ms") val nextAttemptAtUtcMs: Long?,
        @ColumnInfo(name = "last_http_status") val lastHttpStatus: Int?,
        @ColumnInfo(name = "last_error_code") val lastErrorCode: String?,
        @ColumnInfo(name = "last_error_safe_message") val lastErrorSafeMessage: String?,
        @ColumnInfo(name = "server_segment_id") val serverSegmentId: String?,
        @ColumnInfo(name = "server_verified_at_utc_ms") val serverVerifiedAtUtcMs: Long?,
        @ColumnInfo(name = "created_at_utc_ms") val createdAtUtcMs: Long,
        @ColumnInfo(name = "updated_at_utc_ms") val updatedAtUtcMs: Long,
)
