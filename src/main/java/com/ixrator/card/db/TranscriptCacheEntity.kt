/*
 * Defines the Room table transcript_cache, which holds one cached transcript summary per session
 * together with the time it was fetched. Because session_id is the primary key, a table can never
 * hold two rows for the same session.
 */
package com.ixrator.card.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "transcript_cache",
)
/**
 * Only the state, session start time, sentence count and fetch time are required; version, model,
 * pipeline, language and failed-task fields may be null.
 */
data class TranscriptCacheEntity(
    @PrimaryKey @ColumnInfo(name = "session_id") val sessionId: String,
    @ColumnInfo(name = "raw_transcript_id") val rawTranscriptId: String?,
    @ColumnInfo(name = "version_no") val versionNo: Int?,
    @ColumnInfo(name = "model_name") val modelName: String?,
    @ColumnInfo(name = "pipeline_version") val pipelineVersion: String?,
    @ColumnInfo(name = "language") val language: String?,
    @ColumnInfo(name = "transcript_state") val transcriptState: String,
    @ColumnInfo(name = "transcript_version_no") val transcriptVersionNo: Int?,
    @ColumnInfo(name = "failed_task_id") val failedTaskId: String?,
    @ColumnInfo(name = "session_started_at_utc_ms") val sessionStartedAtUtcMs: Long,
    @ColumnInfo(name = "sentence_count") val sentenceCount: Int,
    @ColumnInfo(name = "fetched_at_utc_ms") val fetchedAtUtcMs: Long,
)
