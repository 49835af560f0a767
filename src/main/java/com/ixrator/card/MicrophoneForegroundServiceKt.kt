@file:JvmName("MicrophoneForegroundServiceKt")

package com.ixrator.card

import com.ixrator.card.db.FinalizedSegmentMeta
import com.ixrator.card.db.RecordingMode

private const val WAV_HEADER_BYTES = 44L

/**
 * Build a [FinalizedSegmentMeta] from a [LocalRecordingItem].
 *
 * Returns null when the item has no session ID.
 */
internal fun LocalRecordingItem.toFinalizedMeta(): FinalizedSegmentMeta? {
    // Items parsed from file names have no session ID, so they yield no metadata.
    val sid = sessionId ?: return null
    return FinalizedSegmentMeta(
        sessionId = sid,
        segmentIndex = segmentIndex,
        mode = if (isManual) RecordingMode.MANUAL else RecordingMode.AUTO,
        startedAtUtcMs = startedAtMillis,
        startedElapsedNs = startedElapsedNs,
        endedAtUtcMs = endedAtMillis,
        endedElapsedNs = endedElapsedNs,
        firstFrameIndex = firstFrameIndex,
        lastFrameIndex = lastFrameIndex,
        sampleRateHz = sampleRateHz,
        vadKind = vadKind,
        relativePath = fileName,
        sizeBytes = sizeBytes,
        overlapFramesBefore = overlapFramesBefore,
    )
}
