@file:JvmName("TranscriptControllerKt")

package com.ixrator.card.transcript

import com.ixrator.card.db.UtteranceCacheEntity

/**
 * Copies the cached utterance fields one-to-one. The unnamed list argument is always emptyList(),
 * so a cached row never carries those entries.
 */
fun UtteranceCacheEntity.toSentenceDto() = SentenceDto(
    sequenceNo = sequenceNo,
    segmentSequenceNo = segmentSequenceNo,
    utteranceId = utteranceId,
    speakerProfileId = speakerProfileId,
    speakerDisplayName = speakerDisplayName,
    speakerKind = speakerKind,
    startOffsetMs = startOffsetMs,
    endOffsetMs = endOffsetMs,
    text = text,
    displayText = displayText,
    speakerLabel = speakerLabel,
    emotion = emotion,
    audioType = audioType,
    emptyList(),
    revised = revised,
    revisionVersionNo = revisionVersionNo
)

fun ContentItemDto.toJournalDto(): JournalDto? {
    // A missing body, or one the parser rejects, yields null rather than a partial journal.
    val bodyJson = body ?: return null
    val parsed = JournalBodyParser.parse(bodyJson) ?: return null
    // A blank parsed journal falls back to the item's own title, and a null aiRunId becomes an empty
    // id.
    return JournalDto(
        runId = aiRunId ?: "",
        journal = parsed.first.ifBlank { title },
        highlights = parsed.second,
        moodSummary = parsed.third,
        item = this
    )
}
