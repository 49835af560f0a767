/*
 * Turns a loosely typed map into an AppInfoDto: only a non-blank versionName is required, and
 * every other field falls back to zero, empty text or an empty list.
 */
package com.ixrator.card.appinfo

object AppInfoParser {
    /** 解析版本信息；versionName 缺失或为空白时返回 null。 */
    fun parse(map: Map<String, Any?>): AppInfoDto? {
        val versionName = (map["versionName"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        val rawNotes = map["releaseNotes"] as? List<*> ?: emptyList<Any?>()
        val rawItems = map["acceptanceItems"] as? List<*> ?: emptyList<Any?>()
        // A number such as 64.0 becomes 64, and 64.9 is truncated to 64.
        val versionCode = (map["versionCode"] as? Number)?.toInt() ?: 0
        val summary = map["summary"] as? String ?: ""
        return AppInfoDto(
            versionName = versionName,
            versionCode = versionCode,
            summary = summary,
            releaseNotes = rawNotes.mapNotNull { it?.toString() },
            acceptanceItems = rawItems.mapNotNull { it?.toString() },
        )
    }
}
