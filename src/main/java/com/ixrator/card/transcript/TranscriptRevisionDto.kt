package com.ixrator.card.transcript

/** 会话修订版本 DTO。 */
data class TranscriptRevisionDto(
    val versionNo: Int,
    val changeSource: String,
    val fullTextSnapshot: String,
    val createdAt: String,
    val changedSequenceNos: List<Int>
)
