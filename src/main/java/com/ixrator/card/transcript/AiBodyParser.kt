package com.ixrator.card.transcript

/**
 * AI body 解析器：从 body 的 JSON 字符串中提取类型化数据。
 *
 * body 为 null 或空白时返回空列表或 null。
 */
object AiBodyParser {

    /**
     * 解析 body → 标签列表。
     * body 是一个 JSON 数组字符串，如 `["结论：…","下一步：…"]`。
     */
    fun parseTags(body: String?): List<String> {
        // A null or blank body returns before any JSON extraction.
        if (body.isNullOrBlank()) return emptyList()
        return JournalBodyParser.extractTopLevelArray(body)
    }

    data class EmotionBody(val overall: String, val highlights: List<String>)

    /**
     * 解析 body → 整体情绪 + 高光时刻；缺少 overall 时返回 null。
     * body 格式: {"overall": "平静", "highlights": ["…", "…"]}
     */
    fun parseEmotion(body: String?): EmotionBody? {
        if (body.isNullOrBlank()) return null
        /**
         * A missing overall makes the whole result null, even if highlights exist.
         */
        val overall = JournalBodyParser.extractString(body, "overall") ?: return null
        val highlights = JournalBodyParser.extractArray(body, "highlights")
        return EmotionBody(overall, highlights)
    }
}
