/*
 * Maps fixed uppercase item type codes to Chinese display labels.
 */
package com.ixrator.card.ui4

object AiLabels4 {
    /**
     * Unknown codes pass through unchanged, so no item is left without a label.
     */
    fun type(type: String): String = when (type) {
        "JOURNAL" -> "日记"
        "SUMMARY" -> "总结"
        "TASK" -> "待办"
        "EVENT" -> "日程"
        "PROMISE" -> "承诺"
        "DECISION" -> "决定"
        "EMOTION" -> "情绪"
        "QUESTION" -> "问题"
        "TAG" -> "标签"
        "IDEA" -> "想法"
        else -> type
    }
}
