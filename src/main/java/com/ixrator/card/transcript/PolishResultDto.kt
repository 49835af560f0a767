/*
 * Holds the polished sentence items returned for one run.
 */
package com.ixrator.card.transcript

data class PolishResultDto(
    val runId: String,
    val items: List<PolishItemDto>,
)
