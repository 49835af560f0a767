/*
 * Pairs an item type with a list of sentence ids and a nullable note.
 */
package com.ixrator.card.transcript

data class SensitiveItemDto(val type: String, val sentenceIds: List<Int>, val note: String?)
