/*
 * Describes one stored row of the vad_interval table; the DAO reads rows by segmentId or
 * recordingSessionId, ordered by sequenceNo.
 */
package com.ixrator.card.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "vad_interval",
)
/**
 * Upserting a row with an existing id replaces the whole row, because the insert uses INSERT OR
 * REPLACE.
 */
data class VadIntervalEntity(
    @PrimaryKey val id: String,
    val segmentId: String,
    val recordingSessionId: String,
    val sequenceNo: Int,
    val startMs: Long,
    val endMs: Long,
    val source: String,
    val intervalsJson: String,
    val state: String,
    val createdAtUtcMs: Long,
    val updatedAtUtcMs: Long,
)
