/*
 * Turns loosely typed string-keyed maps into the revision and search DTOs, substituting defaults
 * rather than failing on absent or mistyped fields. Each scalar is read through a safe Number cast
 * or toString and replaced by a default when missing. List entries that are not maps are silently
 * dropped. parseRevisionHistory hands its utterance entries to parseUtteranceRevision, so both
 * paths build utterance revisions the same way.
 */
package com.ixrator.card.transcript

object RevisionSearchParser {

    /**
     * A missing revision version becomes 0, but a missing utterance version stays null. unchanged
     * is true only for a Boolean true, so the string "true" yields false.
     */
    fun parseRevisionResponse(map: Map<String, Any?>): RevisionResponseDto =
        RevisionResponseDto(
            revisionVersionNo             = (map["revisionVersionNo"] as? Number)?.toInt() ?: 0,
            utteranceRevisionVersionNo    = (map["utteranceRevisionVersionNo"] as? Number)?.toInt(),
            displayText                   = map["displayText"]?.toString() ?: "",
            unchanged                     = map["unchanged"] == true,
        )

    /**
     * sequenceNo defaults to -1 so a missing value stays distinguishable from 0, and changeSource
     * defaults to USER. Number.toInt truncates, so 2.9 becomes 2.
     */
    fun parseUtteranceRevision(map: Map<String, Any?>): UtteranceRevisionDto =
        UtteranceRevisionDto(
            sequenceNo    = (map["sequenceNo"] as? Number)?.toInt() ?: -1,
            versionNo     = (map["versionNo"] as? Number)?.toInt() ?: 0,
            beforeText    = map["beforeText"]?.toString() ?: "",
            afterText     = map["afterText"]?.toString() ?: "",
            changeSource  = map["changeSource"]?.toString() ?: "USER",
            createdAt     = map["createdAt"]?.toString() ?: "",
        )

    fun parseRevisionHistory(map: Map<String, Any?>): RevisionHistoryDto {
        val revisions = (map["revisions"] as? List<*>)?.mapNotNull { r ->
            val m = r as? Map<String, Any?> ?: return@mapNotNull null
            // changedSequenceNos parses each element's text as an Int and drops failures. For
            // example, ["7", 3, 2.0] yields [7, 3], because "2.0" is not an integer string.
            TranscriptRevisionDto(
                versionNo          = (m["versionNo"] as? Number)?.toInt() ?: 0,
                changeSource       = m["changeSource"]?.toString() ?: "USER",
                fullTextSnapshot   = m["fullTextSnapshot"]?.toString() ?: "",
                createdAt          = m["createdAt"]?.toString() ?: "",
                changedSequenceNos = (m["changedSequenceNos"] as? List<*>)
                    ?.mapNotNull { it?.toString()?.toIntOrNull() } ?: emptyList(),
            )
        } ?: emptyList()

        // Each utterance entry is parsed exactly as a standalone utterance revision would be, with
        // the same defaults.
        val utteranceRevisions = (map["utteranceRevisions"] as? List<*>)?.mapNotNull { u ->
            parseUtteranceRevision(u as? Map<String, Any?> ?: return@mapNotNull null)
        } ?: emptyList()

        return RevisionHistoryDto(revisions = revisions, utteranceRevisions = utteranceRevisions)
    }

    /**
     * Missing text fields become empty strings, offsets become 0 and sequenceNo becomes -1. Only
     * speakerLabel stays null when absent.
     */
    fun parseSearchResults(map: Map<String, Any?>): SearchResultsDto {
        val results = (map["results"] as? List<*>)?.mapNotNull { r ->
            val m = r as? Map<String, Any?> ?: return@mapNotNull null
            SearchResultDto(
                sessionId        = m["sessionId"]?.toString() ?: "",
                sessionStartedAt = m["sessionStartedAt"]?.toString() ?: "",
                sequenceNo       = (m["sequenceNo"] as? Number)?.toInt() ?: -1,
                text             = m["text"]?.toString() ?: "",
                displayText      = m["displayText"]?.toString() ?: "",
                startOffsetMs    = (m["startOffsetMs"] as? Number)?.toLong() ?: 0L,
                endOffsetMs      = (m["endOffsetMs"] as? Number)?.toLong() ?: 0L,
                speakerLabel     = m["speakerLabel"]?.toString(),
            )
        } ?: emptyList()

        // total falls back to the count of parsed entries. For example, a results list holding two
        // maps and one string, with no total, gives 2.
        return SearchResultsDto(
            results = results,
            total   = (map["total"] as? Number)?.toInt() ?: results.size,
        )
    }
}
