/*
 * Turns an ISO-8601 timestamp that carries an offset into a short month-day and clock label in
 * Shanghai time.
 */
package com.ixrator.card.transcript

import java.time.OffsetDateTime
import java.time.ZoneId

object AiFormat {
    /** 把 ISO 时间格式化为上海时区的 "M月d日 HH:mm"；解析失败时取前 16 个字符。 */
    fun time(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            val dt = OffsetDateTime.parse(iso)
            // Keeps the same instant, so 01:07 at UTC shows as 09:07.
            val local = dt.atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
            // Pads hour and minute to two digits by hand.
            val hh = if (local.hour < 10) "0${local.hour}" else local.hour.toString()
            val mm = if (local.minute < 10) "0${local.minute}" else local.minute.toString()
            "${local.monthValue}月${local.dayOfMonth}日 $hh:$mm"
        } catch (_: Exception) {
            iso.take(16)
        }
    }
}
