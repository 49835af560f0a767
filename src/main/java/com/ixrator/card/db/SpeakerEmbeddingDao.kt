/*
 * Room DAO that reads, replaces, updates and deletes speaker_embeddings rows by segmentId, and
 * counts every row in the table.
 */
package com.ixrator.card.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SpeakerEmbeddingDao {
    @Query("SELECT * FROM speaker_embeddings WHERE segmentId = :segmentId ORDER BY speakerLabel ASC")
    suspend fun forSegment(segmentId: String): List<SpeakerEmbeddingEntity>

    /**
     * REPLACE makes an item whose primary key already exists overwrite the stored row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<SpeakerEmbeddingEntity>)

    /**
     * Updates every row of the segment at once and stores the timestamp in uploadedAtMs.
     */
    @Query("UPDATE speaker_embeddings SET uploadState = :state, uploadedAtMs = :updatedAt WHERE segmentId = :segmentId")
    suspend fun markUploaded(segmentId: String, state: String, updatedAt: Long)

    @Query("DELETE FROM speaker_embeddings WHERE segmentId = :segmentId")
    suspend fun deleteForSegment(segmentId: String)

    @Query("SELECT COUNT(*) FROM speaker_embeddings")
    suspend fun countAll(): Int
}
