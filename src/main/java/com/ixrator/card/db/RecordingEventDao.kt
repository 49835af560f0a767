/*
 * Room access to recording_event: a suspending insert, newest-first reads capped by a limit, and
 * pruning by creation time.
 */
package com.ixrator.card.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface RecordingEventDao {
    @Insert
    suspend fun insert(event: RecordingEventEntity)

    @Query("SELECT * FROM recording_event ORDER BY createdAtUtcMs DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<RecordingEventEntity>

    /**
     * The strict less-than keeps rows created exactly at the cutoff.
     */
    @Query("DELETE FROM recording_event WHERE createdAtUtcMs < :beforeUtcMs")
    suspend fun deleteOlderThan(beforeUtcMs: Long)
}
