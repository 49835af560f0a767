/*
 * Room data-access interface for cached utterances: bulk upsert, reads of one session in
 * start-time order, and deletion of a whole session.
 */
package com.ixrator.card.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UtteranceCacheDao {
    /**
     * REPLACE removes a row whose key clashes and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<UtteranceCacheEntity>)

    /**
     * The Flow emits the list again whenever the table changes.
     */
    @Query("SELECT * FROM utterance_cache WHERE sessionId = :sessionId ORDER BY startedAtMs ASC")
    fun forSession(sessionId: String): Flow<List<UtteranceCacheEntity>>

    @Query("SELECT * FROM utterance_cache WHERE sessionId = :sessionId ORDER BY startedAtMs ASC")
    suspend fun forSessionOnce(sessionId: String): List<UtteranceCacheEntity>

    @Query("DELETE FROM utterance_cache WHERE sessionId = :sessionId")
    suspend fun deleteForSession(sessionId: String)
}
