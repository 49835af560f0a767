/*
 * Carries an organize run's id, status, reuse flag and content items.
 */
package com.ixrator.card.transcript

data class OrganizeResponseDto(
    val runId: String,
    val status: String,
    val reused: Boolean,              // 是否复用了已有 run
    val items: List<ContentItemDto>,
)
