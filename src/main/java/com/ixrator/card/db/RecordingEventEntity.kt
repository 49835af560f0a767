/*
 * Room row of the recording_event table, keyed by a string id, with three optional ids and
 * wall-clock and elapsed times.
 */
package com.ixrator.card.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recording_event")
public data class RecordingEventEntity(
  @PrimaryKey
  public val id: String,
  public val listeningSessionId: String?,
  public val recordingSessionId: String?,
  public val segmentId: String?,
  public val timestampUtcMs: Long,
  public val elapsedNs: Long,
  public val eventCode: String,
  public val severity: String,
  public val safeMetadataJson: String,
)
