/*
 * Groups a run's parsed journal, highlights and mood with an optional item.
 */
package com.ixrator.card.transcript

data class JournalDto(
    val runId: String, val journal: String,
    val highlights: List<String>, val moodSummary: String,
    val item: ContentItemDto?
)
