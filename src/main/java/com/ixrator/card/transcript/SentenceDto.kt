/*
 * Immutable sentence record whose data class equality compares all sixteen fields, including the
 * events list.
 */
package com.ixrator.card.transcript

/**
 * Five parameters have defaults; every other one, nullable ones included, must be passed
 * explicitly.
 */
data class SentenceDto(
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
    val events: List<String>,
    val revised: Boolean,
    val revisionVersionNo: Int?,
)
