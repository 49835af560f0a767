package com.ixrator.card

object SegmentSplitPolicy {
    /**
     * 30 minutes, which is 1,800,000 ms: the default when no segment length is given.
     */
    const val MAX_SEGMENT_MILLIS: Long = 30L * 60L * 1_000L
    const val OVERLAP_FRAMES: Int = 1

    /**
     * Inclusive, so a segment of exactly 1,800,000 ms already splits.
     */
    fun shouldSplit(segmentDurationMillis: Long, maxSegmentMillis: Long = MAX_SEGMENT_MILLIS): Boolean = segmentDurationMillis >= maxSegmentMillis

    /**
     * Frames 10 to 60 at 20 ms give 1,000 ms; reversed indices give 0.
     */
    fun elapsedMillis(firstFrameIndex: Long, currentFrameIndex: Long, frameMillis: Int): Long =
        (currentFrameIndex - firstFrameIndex).coerceAtLeast(0L) * frameMillis
}
