/*
 * Room data access for listening sessions: whole-row upserts, lookups by id or live state, and an
 * in-place end update.
 */
package com.ixrator.card.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ListeningSessionDao {
    /**
     * REPLACE deletes any row with the same primary key and inserts this one, so every column is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(session: ListeningSessionEntity)

    @Query("SELECT * FROM listening_sessions WHERE id = :id LIMIT 1")
    suspend fun get(id: String): ListeningSessionEntity?

    @Query("SELECT * FROM listening_sessions WHERE liveState = :state ORDER BY startedAtUtcMs DESC LIMIT 1")
    suspend fun latestByState(state: String): ListeningSessionEntity?

    @Query("""
        UPDATE listening_sessions
        SET endedAtUtcMs = :endedAtUtcMs, endedElapsedNs = :endedElapsedNs,
            endReason = :endReason, liveState = :state
        WHERE id = :id
    """)
    /**
     * Sets only the end fields and liveState on the row with this id; an unknown id changes
     * nothing.
     */
    suspend fun endSession(
        id: String,
        endedAtUtcMs: Long,
        endedElapsedNs: Long,
        endReason: String,
        state: String,
    )
}
