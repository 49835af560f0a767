/*
 * Totals local recording sizes and decides whether a segment may be auto-cleaned: it must be
 * finalized, upload-confirmed, and have a finalize time.
 */
package com.ixrator.card

object StoragePolicy {
    const val RETENTION_DAYS = 14L
    private const val MS_PER_DAY = 24L * 60L * 60L * 1000L

    fun summarize(items: List<LocalRecordingItem>): StorageSummary =
        StorageSummary(
            totalBytes = items.sumOf { it.sizeBytes },
            oldestStartedAtMillis = items.minOfOrNull { it.startedAtMillis },
            pendingUploadBytes = 0,
        )

    fun canAutoClean(
        segment: SegmentCleanability,
        nowUtcMs: Long,
        retentionDays: Long = RETENTION_DAYS,
    ): Boolean {
        if (segment.state != "FINALIZED" || !segment.uploadConfirmed) {
            return false
        }
        val finalizedAt = segment.finalizedAtUtcMs ?: return false
        // Integer division floors partial days, so 13.9 days counts as 13 and stays below the
        // default 14.
        val ageDays = (nowUtcMs - finalizedAt) / MS_PER_DAY
        return ageDays >= retentionDays
    }
}
