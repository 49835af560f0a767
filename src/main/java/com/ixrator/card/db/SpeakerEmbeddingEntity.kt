package com.ixrator.card.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Speaker embedding for part of a segment, stored in the speaker_embedding table. */
@Entity(
    tableName = "speaker_embedding",
)
/**
 * id is the primary key, so upsertAll replaces a row with the same id. segmentId is not unique,
 * and a segment holds many rows ordered by sequenceNo.
 */
data class SpeakerEmbeddingEntity(
    @PrimaryKey val id: String,
    val segmentId: String,
    val recordingSessionId: String,
    val sequenceNo: Int,
    val startMs: Long,
    val endMs: Long,
    val embeddingJson: String,   // embedding serialized as JSON
    val modelVersion: String,
    val state: String,
    val createdAtUtcMs: Long,
    val updatedAtUtcMs: Long,
)
