package com.ixrator.card.upload

import org.json.JSONArray

/**
 * Immutable segment metadata; the VAD intervals and speaker embeddings are optional JSON arrays
 * and default to null.
 */
data class SegmentPayload(val segmentId: String, val sequenceNo: Int, val filename: String, val startedAt: String, val endedAt: String, val durationMs: Long, val byteSize: Long, val sha256: String, val codec: String, val sampleRateHz: Int, val channelCount: Int, val vadIntervals: JSONArray? = null, val speakerEmbeddings: JSONArray? = null)
