/*
 * Groups sensitive items under one run id; the list may be empty.
 */
package com.ixrator.card.transcript

data class SensitiveResultDto(val runId: String, val sensitiveItems: List<SensitiveItemDto>)
