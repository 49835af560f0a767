/*
 * Half-open range [start, endExclusive), so 0 to 100 gives size 100.
 */
package com.ixrator.card.upload

data class ChunkRange(val start: Long, val endExclusive: Long) {
    val size: Long get() = endExclusive - start

}
