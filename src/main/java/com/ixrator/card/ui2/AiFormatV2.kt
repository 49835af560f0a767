/*
 * Converts an ISO-8601 offset timestamp to Asia/Shanghai time and renders month, day and
 * zero-padded hour:minute, returning an empty string for null or blank input.
 */
package com.ixrator.card.ui2

import java.time.OffsetDateTime
import java.time.ZoneId

/** 时间格式：M月D日 HH:mm（北京时间）。 */
object AiFormatV2 {

    fun time(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            val odt = OffsetDateTime.parse(iso)
            val bj = odt.atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
            "${bj.monthValue}月${bj.dayOfMonth}日 " +
                "${if (bj.hour < 10) "0${bj.hour}" else "${bj.hour}"}:" +
                (if (bj.minute < 10) "0${bj.minute}" else "${bj.minute}")
        } catch (e: Exception) {
            // Unparseable input falls back to its first 16 characters.
            iso.take(16)
        }
    }
}
