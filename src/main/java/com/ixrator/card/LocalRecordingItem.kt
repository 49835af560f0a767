/*
 * Holds the metadata for one stored WAV recording; the store's filename parser sets only the first
 * eight fields, leaving session, segment, frame, elapsed-time and overlap fields at their
 * defaults.
 */
package com.ixrator.card

data class LocalRecordingItem(
    val fileName: String,
    val absolutePath: String,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val durationMillis: Long,
    val sizeBytes: Long,
    val vadKind: String,
    val sampleRateHz: Int,
    val sessionId: String? = null,
    val segmentIndex: Int = 0,
    val isManual: Boolean = false,
    val firstFrameIndex: Long = 0,
    val lastFrameIndex: Long = 0,
    val startedElapsedNs: Long = 0,
    val endedElapsedNs: Long = 0,
    val overlapFramesBefore: Int = 0,
)
