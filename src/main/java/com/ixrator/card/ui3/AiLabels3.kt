/*
 * Maps AI type codes to short Chinese display labels without calling the server.
 */
package com.ixrator.card.ui3

/** AI 类型的中文显示名，本地函数，不调服务器。 */
object AiLabels3 {
    fun type(type: String): String {
        // Matching is exact and case-sensitive, so an unknown code such as lowercase "task" is
        // returned unchanged.
        return when (type) {
            "SUMMARY" -> "总结"
            "IDEA" -> "想法"
            "TASK" -> "待办"
            "EVENT" -> "日程"
            "PROMISE" -> "承诺"
            "DECISION" -> "决定"
            "QUESTION" -> "问题"
            "EMOTION" -> "情绪"
            "JOURNAL" -> "日记"
            "TAG" -> "标签"
            else -> type
        }
    }
}
