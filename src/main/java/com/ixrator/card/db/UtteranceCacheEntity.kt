/*
 * Carries one cached session utterance: millisecond offsets, raw and display text, speaker details
 * and revision state.
 */
package com.ixrator.card.db

/**
 * Only the five fields after sequenceNo have defaults; all others must be passed.
 */
data class UtteranceCacheEntity(
  val sessionId: String,
  val sequenceNo: Int,
  val segmentSequenceNo: Int = 0,
  val utteranceId: String = "",
  val speakerProfileId: String? = null,
  val speakerDisplayName: String? = null,
  val speakerKind: String? = null,
  val startOffsetMs: Long,
  val endOffsetMs: Long,
  val text: String,
  val displayText: String,
  val speakerLabel: String?,
  val emotion: String?,
  val audioType: String?,
  val eventsJson: String?,
  val revised: Boolean,
  val revisionVersionNo: Int?
)
