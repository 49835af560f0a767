/*
 * Pairs a sentence id with its original and polished text.
 */
package com.ixrator.card.transcript

data class PolishItemDto(
    val sentenceId: Int,
    val original: String,
    val polished: String,
)
