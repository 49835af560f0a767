/*
 * Room access to voice_vad_intervals: reads per segment or session sorted by start offset, upserts
 * rows, updates upload state, deletes and counts.
 */
package com.ixrator.card.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VadIntervalDao {
  @Query("SELECT * FROM voice_vad_intervals WHERE segmentId = :segmentId ORDER BY startOffsetMs ASC")
  suspend fun forSegment(segmentId: String): List<VadIntervalEntity>

  @Query("SELECT * FROM voice_vad_intervals WHERE sessionId = :sessionId ORDER BY startOffsetMs ASC")
  suspend fun forSession(sessionId: String): List<VadIntervalEntity>

  /**
   * REPLACE overwrites any row with a clashing key instead of failing the insert.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsert(interval: VadIntervalEntity)

  /**
   * Updates every interval of the segment together; matching no rows is not an error.
   */
  @Query("UPDATE voice_vad_intervals SET uploadState = :state, updatedAt = :updatedAt WHERE segmentId = :segmentId")
  suspend fun markUploaded(segmentId: String, state: String, updatedAt: Long)

  @Query("DELETE FROM voice_vad_intervals WHERE segmentId = :segmentId")
  suspend fun deleteForSegment(segmentId: String)

  @Query("SELECT COUNT(*) FROM voice_vad_intervals")
  suspend fun countAll(): Int
}
