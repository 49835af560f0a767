/*
 * Turns loosely typed maps from server responses into DTOs without throwing on wrong types:
 * private readers accept numbers or numeric strings, and missing optional fields get defaults.
 * parseTranscriptDetail drives the rest, reading the session through parseSessionSummary, building
 * segment info inline and handing the transcript map to parseTranscript, which calls parseSentence
 * per entry. Sentences lacking required fields are dropped rather than failing the whole response;
 * only a detail without a session map or a transcript without an id yields null.
 */
package com.ixrator.card.transcript

/**
 * 服务端 Map → DTO 解析（防御性，字段缺失不抛异常，仅在必填字段缺失时返回 null）。
 */
object TranscriptParser {

    /**
     * asString stringifies any value, so the number 42 becomes "42"; asLong and asInt take a
     * Number (1.9 truncates to 1) or a numeric string, else null.
     */
    private fun Any?.str(): String? = this?.toString()
    private fun Map<String, *>.asString(key: String): String? = this[key]?.str()
    private fun Map<String, *>.asLong(key: String): Long? = (this[key] as? Number)?.toLong()
        ?: (this[key] as? String)?.toLongOrNull()
    private fun Map<String, *>.asInt(key: String): Int? = (this[key] as? Number)?.toInt()
        ?: (this[key] as? String)?.toIntOrNull()

    /**
     * Never returns null: missing fields become empty strings or defaults, so a summary with a
     * blank sessionId can come back and callers must filter it, as parseSessionList does.
     */
    fun parseSessionSummary(map: Map<String, *>): SessionSummaryDto {
        return SessionSummaryDto(
            sessionId = map.asString("sessionId").orEmpty(),
            captureMode = map.asString("captureMode") ?: "AUTO",
            startedAt = map.asString("startedAt").orEmpty(),
            endedAt = map.asString("endedAt"),
            timezoneId = map.asString("timezoneId").orEmpty(),
            transcriptState = map.asString("transcriptState") ?: "NO_TRANSCRIPT",
            transcriptVersionNo = map.asInt("transcriptVersionNo"),
            failedTaskId = map.asString("failedTaskId"),
            sentenceCount = map.asInt("sentenceCount") ?: 0,
        )
    }

    fun parseSessionList(raw: List<Map<String, *>>): List<SessionSummaryDto> =
        raw.mapNotNull { map ->
            parseSessionSummary(map).takeIf { it.sessionId.isNotBlank() }
        }

    fun parseSentence(map: Map<String, *>): SentenceDto? {
        // sequenceNo, both offsets and text are required; if any is missing the sentence is null
        // and parseTranscript skips it.
        val seq = map.asInt("sequenceNo") ?: return null
        val start = map.asLong("startOffsetMs") ?: return null
        val end = map.asLong("endOffsetMs") ?: return null
        val text = map.asString("text") ?: return null
        // Null elements are dropped and every other element is stringified, so a non-list value
        // yields an empty list.
        val events = (map["events"] as? List<*>)?.mapNotNull { it?.str() } ?: emptyList()
        return SentenceDto(
            sequenceNo = seq,
            segmentSequenceNo = map.asInt("segmentSequenceNo") ?: 0,
            utteranceId = map.asString("utteranceId").orEmpty(),
            speakerProfileId = map.asString("speakerProfileId"),
            speakerDisplayName = map.asString("speakerDisplayName"),
            speakerKind = map.asString("speakerKind"),
            startOffsetMs = start,
            endOffsetMs = end,
            text = text,
            displayText = map.asString("displayText") ?: text,
            speakerLabel = map.asString("speakerLabel"),
            emotion = map.asString("emotion"),
            audioType = map.asString("audioType"),
            events = events,
            revised = map["revised"] == true,
            revisionVersionNo = map.asInt("revisionVersionNo"),
        )
    }

    fun parseTranscript(map: Map<String, *>): TranscriptDto? {
        val id = map.asString("rawTranscriptId") ?: return null
        val sentences = (map["sentences"] as? List<*>)
            ?.filterIsInstance<Map<String, *>>()
            ?.mapNotNull { parseSentence(it) }
            ?: emptyList()
        return TranscriptDto(
            rawTranscriptId = id,
            versionNo = map.asInt("versionNo") ?: 0,
            modelName = map.asString("modelName") ?: "unknown",
            pipelineVersion = map.asString("pipelineVersion") ?: "unknown",
            language = map.asString("language"),
            sentenceCount = map.asInt("sentenceCount") ?: sentences.size,
            sentences = sentences,
        )
    }

    fun parseTranscriptDetail(map: Map<String, *>): TranscriptDetailDto? {
        val sessionMap = map["session"] as? Map<String, *> ?: return null
        val session = parseSessionSummary(sessionMap)
        val segments = (map["segments"] as? List<*>)?.filterIsInstance<Map<String, *>>()?.mapNotNull { s ->
            val seq = (s["sequenceNo"] as? Number)?.toInt() ?: return@mapNotNull null
            SegmentInfo(
                segmentId = s["segmentId"]?.toString().orEmpty(),
                sequenceNo = seq,
                durationMs = (s["durationMs"] as? Number)?.toLong() ?: 0L,
                hasAudio = s["hasAudio"] == true,
            )
        } ?: emptyList()
        // A transcript map without rawTranscriptId gives a null transcript while the detail still
        // returns its session and segments.
        val transcript = (map["transcript"] as? Map<String, *>)?.let { parseTranscript(it) }
        return TranscriptDetailDto(
            session = session,
            hasAudioSegments = segments.any { it.hasAudio },
            segments = segments,
            transcript = transcript,
        )
    }
}
