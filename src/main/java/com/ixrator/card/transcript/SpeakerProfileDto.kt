/*
 * Holds one speaker profile's fields as a read-only data object.
 */
package com.ixrator.card.transcript

/**
 * Only displayName and unknownSequenceNo may be null.
 */
data class SpeakerProfileDto(
    val profileId: String,
    val kind: String,
    val displayName: String?,
    val displayLabel: String,
    val unknownSequenceNo: Int?,
    val status: String,
    val revision: Int,
    val speakerCount: Int,
    val sessionCount: Int,
)
