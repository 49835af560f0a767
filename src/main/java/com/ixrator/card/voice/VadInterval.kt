/*
 * Millisecond speech span whose end must exceed its start, written as JSON.
 */
package com.ixrator.card.voice

data class VadInterval(
    val startMs: Long,
    val endMs: Long,
) {
    init {
        require(endMs > startMs) { "interval end must be greater than start" }
    }

    fun toJson(): String = """{"startMs":$startMs,"endMs":$endMs}"""
}
