/*
 * Turns AI result type codes into Chinese display labels.
 */
package com.ixrator.card

object AiLabels {
    /**
     * Any unrecognised code is returned unchanged, so new types still show their raw name.
     */
    fun type(type: String): String = when (type) {
        "SUMMARY" -> "总结"
        "JOURNAL" -> "日记"
        "EVENT" -> "日程"
        "TASK" -> "待办"
        "PROMISE" -> "承诺"
        "TAG" -> "标签"
        "EMOTION" -> "情绪"
        "IDEA" -> "想法"
        "DECISION" -> "决定"
        "QUESTION" -> "问题"
        else -> type
    }
}
