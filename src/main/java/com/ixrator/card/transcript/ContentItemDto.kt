/*
 * Carries one content item with its state, event timing, confidence, AI run and duplicate
 * references, and its source anchors.
 */
package com.ixrator.card.transcript

data class ContentItemDto(
    val id: String, val type: String, val title: String, val body: String?,
    val state: String, val eventStartAt: String?, val eventEndAt: String?,
    val timezoneId: String?, val originalTimeExpression: String?,
    val confidence: Double?, val aiRunId: String?, val duplicateOf: String?,
    val anchors: List<SourceAnchorDto>, val createdAt: String
)
