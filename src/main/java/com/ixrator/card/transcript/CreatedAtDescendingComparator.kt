/*
 * Sorts content items newest first by comparing b's createdAt against a's.
 */
package com.ixrator.card.transcript

import kotlin.comparisons.compareValues

/** AI-contents comparator: newest artifact first. */
class CreatedAtDescendingComparator : Comparator<ContentItemDto> {
    /**
     * The swapped arguments reverse the order, so a null createdAt, where allowed, sorts last.
     */
    override fun compare(a: ContentItemDto, b: ContentItemDto): Int =
        compareValues(b.createdAt, a.createdAt)
}
