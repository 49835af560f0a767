/*
 * Pairs a period label with its correction statistics.
 */
package com.ixrator.card.transcript

data class AiStatsDto(val period: String, val stats: CorrectionStatsDto)
