/*
 * Room queries on transcript_cache, keyed by sessionId: a single-row lookup that returns null when
 * nothing matches, a one-time read of all rows, an observed read, a replacing insert and a delete.
 */
package com.ixrator.card.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TranscriptCacheDao {
    @Query("SELECT * FROM transcript_cache WHERE sessionId = :sessionId")
    suspend fun get(sessionId: String): TranscriptCacheEntity?

    @Query("SELECT * FROM transcript_cache")
    suspend fun allOnce(): List<TranscriptCacheEntity>

    /**
     * The Flow emits the full table again whenever Room reports a change to transcript_cache.
     */
    @Query("SELECT * FROM transcript_cache")
    fun all(): Flow<List<TranscriptCacheEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(cache: TranscriptCacheEntity)

    @Query("DELETE FROM transcript_cache WHERE sessionId = :sessionId")
    suspend fun delete(sessionId: String)
}
