/*
 * Keeps a shared in-memory log of timestamped event lines, capped at the newest 800. record
 * appends lines, snapshot joins them into one text block, and clear empties the log.
 */
package com.ixrator.card

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque

object DebugEventLog {
    private const val MAX_LINES = 800
    private val lines = ConcurrentLinkedDeque<String>()
    // SimpleDateFormat is not thread-safe, so each use holds its lock.
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun record(event: String, details: Map<String, Any?> = emptyMap()) {
        // Each pair prints as key=value separated by spaces, so a null value appears as the text
        // null.
        val detailText = details.entries.joinToString(" ") { (key, value) -> "$key=$value" }
        val time = synchronized(formatter) { formatter.format(Date()) }
        val line = if (detailText.isBlank()) {
            "$time event=$event"
        } else {
            "$time event=$event $detailText"
        }
        lines.addLast(line)
        // Evicts from the head so the newest lines survive; the 801st record drops the first line.
        while (lines.size > MAX_LINES) {
            lines.pollFirst()
        }
    }

    fun snapshot(): String = if (lines.isEmpty()) "no debug events yet" else lines.joinToString("\n")

    fun clear() {
        lines.clear()
    }
}
