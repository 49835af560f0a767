/*
 * Combines a speaker profile, possibly null, with a list of utterances.
 */
package com.ixrator.card.transcript

data class ProfileDetailDto(
    val profile: SpeakerProfileDto?,
    val utterances: List<ProfileUtteranceDto>,
)
