/*
 * Groups parsed search matches with a separately reported total count.
 */
package com.ixrator.card.transcript

data class SearchResultsDto(
    val results: List<SearchResultDto>,
    val total: Int,
)
