/*
 * Turns an ISO-8601 timestamp with an offset into short Shanghai-time text, and turns null or
 * blank input into an empty string.
 */
package com.ixrator.card.ui3

import java.time.OffsetDateTime
import java.time.ZoneId

/** 时间格式化（Asia/Shanghai 时区，显示成「M月d日HH:mm」），本地函数，不调服务器。 */
private object AiFormat3 {
    fun time(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            val dt = OffsetDateTime.parse(iso)
            val local = dt.atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
            "${local.monthValue}月${local.dayOfMonth}日${if (local.hour < 10) "0${local.hour}" else local.hour}:${if (local.minute < 10) "0${local.minute}" else local.minute}"
        } catch (e: Exception) {
            // On any parse error, the raw input cut to 16 characters is shown instead.
            iso.take(16)
        }
    }
}
