/*
 * Pairs two speaker profiles with a numeric score under one suggestion id.
 */
package com.ixrator.card.transcript

data class SpeakerSuggestionDto(
    val suggestionId: String,
    val score: Double,
    val profileA: SpeakerProfileDto,
    val profileB: SpeakerProfileDto,
)
