/*
 * Room queries for recording_session rows. upsert replaces any row with the same id, get returns
 * null when no id matches, and all lists rows with the latest start first. endSession closes one
 * session by id and clears its active segment. markAllUnfinished sets the state and reason on
 * every row whose endedAtUtcMs is null, but leaves that column null.
 */
package com.ixrator.card.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
public interface RecordingSessionDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public suspend fun upsert(session: RecordingSessionEntity)

  @Query("SELECT * FROM recording_session WHERE id = :id")
  public suspend fun get(id: String): RecordingSessionEntity?

  @Query("SELECT * FROM recording_session ORDER BY startedAtUtcMs DESC")
  public suspend fun all(): List<RecordingSessionEntity>

  @Update
  public suspend fun update(session: RecordingSessionEntity)

  @Query("UPDATE recording_session SET state = :state, activeSegmentId = NULL, endedAtUtcMs = :endedAtUtcMs, endedElapsedNs = :endedElapsedNs, endReason = :endReason, updatedAt = :updatedAt WHERE id = :id")
  public suspend fun endSession(
    id: String,
    endedAtUtcMs: Long,
    endedElapsedNs: Long,
    endReason: String,
    state: String,
    updatedAt: Long,
  )

  @Query("UPDATE recording_session SET state = :state, activeSegmentId = NULL, endReason = :endReason, updatedAt = :updatedAt WHERE endedAtUtcMs IS NULL")
  public suspend fun markAllUnfinished(
    state: String,
    endReason: String,
    updatedAt: Long,
  )
}
