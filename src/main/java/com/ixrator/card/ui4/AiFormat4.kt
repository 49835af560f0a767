/*
 * Turns an ISO-8601 offset timestamp into a short Shanghai-local month, day and zero-padded
 * hour:minute label, falling back to raw text.
 */
package com.ixrator.card.ui4

import java.time.OffsetDateTime
import java.time.ZoneId

private object AiFormat4 {
    fun time(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            val dt = OffsetDateTime.parse(iso)
            val local = dt.atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
            "${local.monthValue}月${local.dayOfMonth}日${if (local.hour < 10) "0${local.hour}" else local.hour}:${if (local.minute < 10) "0${local.minute}" else local.minute}"
        } catch (_: Exception) {
            // Unparseable input keeps only its first 16 characters.
            iso.take(16)
        }
    }
}
