package com.ixrator.card.transcript

/** 单句原文修订 DTO。 */
data class UtteranceRevisionDto(
    val sequenceNo: Int,
    val versionNo: Int,
    val beforeText: String,
    val afterText: String,
    val changeSource: String,
    val createdAt: String
)
