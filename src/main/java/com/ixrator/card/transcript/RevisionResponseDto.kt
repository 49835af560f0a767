/*
 * Carries revision version numbers, display text and an unchanged flag.
 */
package com.ixrator.card.transcript

data class RevisionResponseDto(
    val revisionVersionNo: Int,
    val utteranceRevisionVersionNo: Int?,
    val displayText: String,
    val unchanged: Boolean,
)
