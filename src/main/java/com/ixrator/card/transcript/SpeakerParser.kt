/*
 * Converts untyped maps into speaker profile, utterance and suggestion DTOs. Single-item parsers
 * return null when their id key is missing, while list parsers skip entries that are not maps or
 * fail to parse and treat a missing list as empty. Nested objects go through parseProfile or
 * parseProfileUtterance.
 */
package com.ixrator.card.transcript

object SpeakerParser {

    fun parseProfile(map: Map<String, Any>): SpeakerProfileDto? {
        // Only the id is required, and toString turns any value into text, so a numeric id becomes
        // its string form.
        val id = map["profileId"]?.toString() ?: return null
        // Missing kind and status default to UNKNOWN and ACTIVE, the label falls back to the id,
        // and counts and revision default to 0. Because toInt truncates, 2.9 becomes 2.
        return SpeakerProfileDto(
            profileId = id,
            kind = map["kind"]?.toString() ?: "UNKNOWN",
            displayName = map["displayName"]?.toString(),
            displayLabel = map["displayLabel"]?.toString() ?: id,
            unknownSequenceNo = (map["unknownSequenceNo"] as? Number)?.toInt(),
            status = map["status"]?.toString() ?: "ACTIVE",
            revision = (map["revision"] as? Number)?.toInt() ?: 0,
            speakerCount = (map["speakerCount"] as? Number)?.toInt() ?: 0,
            sessionCount = (map["sessionCount"] as? Number)?.toInt() ?: 0
        )
    }

    fun parseProfileList(map: Map<String, Any>): List<SpeakerProfileDto> {
        val list = map["profiles"] as? List<*> ?: emptyList<Any?>()
        return list.mapNotNull { (it as? Map<*, *>)?.let { m -> @Suppress("UNCHECKED_CAST") parseProfile(m as Map<String, Any>) } }
    }

    fun parseProfileUtterance(map: Map<String, Any>): ProfileUtteranceDto? {
        val id = map["utteranceId"]?.toString() ?: return null
        // Missing fields get sentinel values (sequenceNo -1, empty strings, zero offsets), so an
        // absent offset reads the same as a real 0.
        return ProfileUtteranceDto(
            utteranceId = id,
            sequenceNo = (map["sequenceNo"] as? Number)?.toInt() ?: -1,
            clusterId = map["clusterId"]?.toString() ?: "",
            sessionId = map["sessionId"]?.toString() ?: "",
            sessionStartedAt = map["sessionStartedAt"]?.toString() ?: "",
            startOffsetMs = (map["startOffsetMs"] as? Number)?.toLong() ?: 0L,
            endOffsetMs = (map["endOffsetMs"] as? Number)?.toLong() ?: 0L,
            text = map["text"]?.toString() ?: ""
        )
    }

    fun parseSuggestion(map: Map<String, Any>): SpeakerSuggestionDto? {
        val sid = map["suggestionId"]?.toString() ?: return null
        // Both nested profiles must parse, each with a profileId, or the whole suggestion is
        // dropped.
        val pa = (map["profileA"] as? Map<*, *>)?.let { @Suppress("UNCHECKED_CAST") parseProfile(it as Map<String, Any>) } ?: return null
        val pb = (map["profileB"] as? Map<*, *>)?.let { @Suppress("UNCHECKED_CAST") parseProfile(it as Map<String, Any>) } ?: return null
        return SpeakerSuggestionDto(
            suggestionId = sid,
            score = (map["score"] as? Number)?.toDouble() ?: 0.0,
            profileA = pa,
            profileB = pb
        )
    }

    fun parseSuggestions(map: Map<String, Any>): List<SpeakerSuggestionDto> {
        val list = map["suggestions"] as? List<*> ?: emptyList<Any?>()
        return list.mapNotNull { (it as? Map<*, *>)?.let { m -> @Suppress("UNCHECKED_CAST") parseSuggestion(m as Map<String, Any>) } }
    }

    fun parseProfileDetail(map: Map<String, Any>): ProfileDetailDto {
        // This never returns null: the profile is null when absent or without a profileId, and
        // utterances default to an empty list.
        val profile = (map["profile"] as? Map<*, *>)?.let { @Suppress("UNCHECKED_CAST") parseProfile(it as Map<String, Any>) }
        val utterances = (map["utterances"] as? List<*>)?.mapNotNull { u ->
            (u as? Map<*, *>)?.let { @Suppress("UNCHECKED_CAST") parseProfileUtterance(it as Map<String, Any>) }
        } ?: emptyList()
        return ProfileDetailDto(profile = profile, utterances = utterances)
    }
}
