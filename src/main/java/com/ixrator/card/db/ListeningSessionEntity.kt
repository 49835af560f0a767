/*
 * Room row for one listening session, with start and end stored both as UTC wall-clock
 * milliseconds and as elapsed nanoseconds, plus timezone, offset and reasons; the end fields are
 * nullable.
 */
package com.ixrator.card.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * These indices let queries sort by start time and filter by state without scanning the whole
 * table.
 */
@Entity(
    tableName = "listening_session",
    indices = [
        Index(value = ["startedAtUtcMs"], name = "index_listening_session_started"),
        Index(value = ["state"], name = "index_listening_session_state"),
    ],
)
data class ListeningSessionEntity(
    @PrimaryKey val id: String,
    val startedAtUtcMs: Long,
    val endedAtUtcMs: Long?,
    val startedElapsedNs: Long,
    val endedElapsedNs: Long?,
    val timezoneId: String,
    val offsetSeconds: Int,
    val startReason: String,
    val endReason: String?,
    val nextUploadCheckUtcMs: Long,
    val state: String,
    val createdAtUtcMs: Long,
)
