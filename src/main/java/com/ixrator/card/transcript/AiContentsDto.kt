/*
 * Holds the content items produced by AiContentParser.parseContents.
 */
package com.ixrator.card.transcript

data class AiContentsDto(val items: List<ContentItemDto>)
