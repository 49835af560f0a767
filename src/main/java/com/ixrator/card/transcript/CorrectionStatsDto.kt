/*
 * Holds adopted, edited and ignored counts with a total and correction rate.
 */
package com.ixrator.card.transcript

data class CorrectionStatsDto(
    val total: Int, val adopted: Int, val edited: Int,
    val ignored: Int, val correctionRate: Double
)
