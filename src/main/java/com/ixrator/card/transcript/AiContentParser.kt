/*
 * Converts loosely typed maps, such as decoded JSON responses, into the transcript DTOs. Each
 * function reads known keys and turns present values into strings with toString. It accepts
 * numbers only when they are Number instances. A missing or mistyped key falls back to an empty
 * string, an empty list, zero or a fixed default. parseItem and parseAnchor are the shared
 * building blocks: parseContents, parseOrganize and parseJournal pass each item map through
 * parseItem, which passes its anchors through parseAnchor.
 */
package com.ixrator.card.transcript

object AiContentParser {

    /**
     * Every anchor field is optional, and a missing key yields null. Offsets sent as strings also
     * become null, because only Number values are accepted.
     */
    fun parseAnchor(map: Map<String, Any>): SourceAnchorDto = SourceAnchorDto(
        utteranceId = map["utteranceId"]?.toString(),
        sessionId = map["sessionId"]?.toString(),
        quoteSnapshot = map["quoteSnapshot"]?.toString(),
        speakerProfileId = map["speakerProfileId"]?.toString(),
        segmentId = map["segmentId"]?.toString(),
        startOffsetMs = (map["startOffsetMs"] as? Number)?.toLong(),
        endOffsetMs = (map["endOffsetMs"] as? Number)?.toLong(),
    )

    /**
     * Returns null when id is absent, so callers that use mapNotNull silently skip items without
     * an id.
     */
    fun parseItem(map: Map<String, Any>): ContentItemDto? {
        val id = map["id"]?.toString() ?: return null
        // state defaults to CANDIDATE. duplicateOf treats the literal text null or NULL as absent,
        // so a null that arrived as a string is not kept as an id. Entries in anchors that are not
        // maps are skipped.
        return ContentItemDto(
            id = id,
            type = map["type"]?.toString() ?: "",
            title = map["title"]?.toString() ?: "",
            body = map["body"]?.toString(),
            state = map["state"]?.toString() ?: "CANDIDATE",
            eventStartAt = map["eventStartAt"]?.toString(),
            eventEndAt = map["eventEndAt"]?.toString(),
            timezoneId = map["timezoneId"]?.toString(),
            originalTimeExpression = map["originalTimeExpression"]?.toString(),
            confidence = (map["confidence"] as? Number)?.toDouble(),
            aiRunId = map["aiRunId"]?.toString(),
            duplicateOf = map["duplicateOf"]?.toString()?.takeIf { it != "null" && it != "NULL" },
            anchors = (map["anchors"] as? List<*>)?.mapNotNull { a ->
                @Suppress("UNCHECKED_CAST")
                (a as? Map<String, Any>)?.let { parseAnchor(it) }
            } ?: emptyList(),
            createdAt = map["createdAt"]?.toString() ?: "",
        )
    }

    /**
     * Entries that are not maps, and items with no id, are dropped. A missing or non-list items
     * key gives an empty list.
     */
    fun parseContents(map: Map<String, Any>): AiContentsDto {
        return AiContentsDto(
            items = (map["items"] as? List<*>)?.mapNotNull { item ->
                @Suppress("UNCHECKED_CAST")
                (item as? Map<String, Any>)?.let { parseItem(it) }
            } ?: emptyList()
        )
    }

    /**
     * reused is true only for a Boolean true. A string "true" or the number 1 gives false.
     */
    fun parseOrganize(map: Map<String, Any>): OrganizeResponseDto {
        return OrganizeResponseDto(
            runId = map["runId"]?.toString() ?: "",
            status = map["status"]?.toString() ?: "",
            reused = map["reused"] == true,
            items = (map["items"] as? List<*>)?.mapNotNull { item ->
                @Suppress("UNCHECKED_CAST")
                (item as? Map<String, Any>)?.let { parseItem(it) }
            } ?: emptyList(),
        )
    }

    /**
     * highlights entries are turned into strings and nulls are removed. item is null when the key
     * is absent, or when its map has no id.
     */
    fun parseJournal(map: Map<String, Any>): JournalDto {
        return JournalDto(
            runId = map["runId"]?.toString() ?: "",
            journal = map["journal"]?.toString() ?: "",
            highlights = (map["highlights"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList(),
            moodSummary = map["moodSummary"]?.toString() ?: "",
            item = (map["item"] as? Map<String, Any>)?.let { parseItem(it) },
        )
    }

    /**
     * A missing or non-numeric sentenceId becomes -1. toInt truncates fractional numbers, so 2.7
     * becomes 2.
     */
    fun parsePolish(map: Map<String, Any>): PolishResultDto {
        return PolishResultDto(
            runId = map["runId"]?.toString() ?: "",
            items = (map["items"] as? List<*>)?.mapNotNull { i ->
                @Suppress("UNCHECKED_CAST")
                (i as? Map<String, Any>)?.let { m ->
                    PolishItemDto(
                        sentenceId = (m["sentenceId"] as? Number)?.toInt() ?: -1,
                        original = m["original"]?.toString() ?: "",
                        polished = m["polished"]?.toString() ?: "",
                    )
                }
            } ?: emptyList(),
        )
    }

    /**
     * Non-numeric sentenceIds are discarded without failing the whole item, so [1, "x", 3] yields
     * [1, 3].
     */
    fun parseSensitive(map: Map<String, Any>): SensitiveResultDto {
        return SensitiveResultDto(
            runId = map["runId"]?.toString() ?: "",
            sensitiveItems = (map["sensitiveItems"] as? List<*>)?.mapNotNull { i ->
                @Suppress("UNCHECKED_CAST")
                (i as? Map<String, Any>)?.let { m ->
                    SensitiveItemDto(
                        type = m["type"]?.toString() ?: "",
                        sentenceIds = (m["sentenceIds"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList(),
                        note = m["note"]?.toString(),
                    )
                }
            } ?: emptyList(),
        )
    }

    /**
     * A missing or non-map stats value yields all counters at zero and a correctionRate of 0.0.
     * period defaults to week.
     */
    fun parseStats(map: Map<String, Any>): AiStatsDto {
        val s = map["stats"] as? Map<String, Any> ?: emptyMap()
        return AiStatsDto(
            period = map["period"]?.toString() ?: "week",
            stats = CorrectionStatsDto(
                total = (s["total"] as? Number)?.toInt() ?: 0,
                adopted = (s["adopted"] as? Number)?.toInt() ?: 0,
                edited = (s["edited"] as? Number)?.toInt() ?: 0,
                ignored = (s["ignored"] as? Number)?.toInt() ?: 0,
                correctionRate = (s["correctionRate"] as? Number)?.toDouble() ?: 0.0,
            ),
        )
    }
}
