/*
 * Room entity for one row of the recording_sessions table, keyed by a string id, with times kept
 * as UTC milliseconds and as elapsed nanoseconds; end fields may be null.
 */
package com.ixrator.card.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recording_sessions")
data class RecordingSessionEntity(
    @PrimaryKey val id: String,
    val listeningSessionId: String?,
    val mode: String,
    val startedAtUtcMs: Long,
    val endedAtUtcMs: Long?,
    val startedElapsedNs: Long,
    val endedElapsedNs: Long?,
    val timezoneId: String,
    val state: String,
    val endReason: String?,
    val mediaPlaybackObserved: Boolean,
    val favorite: Boolean,
    val localRetention: String,
    val serverRetention: String,
    val createdAtUtcMs: Long,
    val updatedAtUtcMs: Long,
)
