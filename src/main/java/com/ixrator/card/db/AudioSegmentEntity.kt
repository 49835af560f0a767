/*
 * Room row for one recorded audio segment, keyed by a string id and placed within its session by
 * segmentIndex. State and codec are stored as enum names. Nullable columns hold end times, the
 * last frame, duration, size, hash and finalize time, which may be unset.
 */
package com.ixrator.card.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "audio_segments")
data class AudioSegmentEntity(
    @PrimaryKey val id: String,
    val recordingSessionId: String,
    val segmentIndex: Int,
    val state: String,                 // SegmentState name
    val relativePath: String,
    val temporaryPath: String?,
    val codec: String,                 // AudioCodec name
    val sampleRateHz: Int,
    val channelCount: Int,
    val bitDepth: Int?,
    val bitrateBps: Int?,
    val startedAtUtcMs: Long,
    val endedAtUtcMs: Long?,
    val startedElapsedNs: Long,
    val endedElapsedNs: Long?,
    val firstFrameIndex: Long,
    val lastFrameIndex: Long?,
    val overlapFramesBefore: Int,
    val durationMs: Long?,
    val sizeBytes: Long?,
    val sha256: String?,
    val recoveryNote: String?,
    val createdAtUtcMs: Long,
    val finalizedAtUtcMs: Long?
)
