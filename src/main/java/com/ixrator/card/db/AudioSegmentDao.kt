/*
 * Room data-access interface for the audio_segments table: it reads segments by session, by state
 * or by path, writes whole rows by upsert or update, and changes state in place. State goes in as
 * a plain string, so callers pass the enum name; the list queries come back ordered by
 * segmentIndex or start time.
 */
package com.ixrator.card.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert

@Dao
interface AudioSegmentDao {
    @Query("SELECT * FROM audio_segments WHERE recordingSessionId = :sessionId ORDER BY segmentIndex ASC")
    suspend fun forSession(sessionId: String): List<AudioSegmentEntity>

    @Query("SELECT * FROM audio_segments WHERE state = :state ORDER BY startedAtUtcMs ASC")
    suspend fun byState(state: String): List<AudioSegmentEntity>

    @Query("SELECT relativePath FROM audio_segments")
    suspend fun allRelativePaths(): List<String>

    @Query("SELECT * FROM audio_segments WHERE relativePath = :path")
    suspend fun byRelativePath(path: String): AudioSegmentEntity?

    @Upsert suspend fun upsert(segment: AudioSegmentEntity)
    @Update suspend fun update(segment: AudioSegmentEntity)

    @Query("SELECT * FROM audio_segments ORDER BY startedAtUtcMs ASC")
    suspend fun all(): List<AudioSegmentEntity>

    /**
     * Changes only state and recoveryNote for the given id and leaves every other column as it is;
     * passing a null note clears any earlier note.
     */
    @Query("UPDATE audio_segments SET state = :state, recoveryNote = :note WHERE id = :id")
    suspend fun setState(id: String, state: String, note: String?)
}
