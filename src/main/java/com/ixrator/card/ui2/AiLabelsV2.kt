package com.ixrator.card.ui2

/** 记录类型中文标签。 */
object AiLabelsV2 {

    /**
     * Matching is exact and case-sensitive, so unknown or lowercase types are returned unchanged
     * as their own label.
     */
    fun type(type: String): String = when (type) {
        "SUMMARY" -> "\u603B\u7ED3"   // 总结
        "JOURNAL" -> "\u65E5\u8BB0"   // 日记
        "TASK" -> "\u5F85\u529E"       // 待办
        "IDEA" -> "\u60F3\u6CD5"       // 想法
        "EVENT" -> "\u65E5\u7A0B"      // 日程
        "PROMISE" -> "\u627F\u8BFA"    // 承诺
        "TAG" -> "\u6807\u7B7E"        // 标签
        "DECISION" -> "\u51B3\u5B9A"   // 决定
        "QUESTION" -> "\u95EE\u9898"   // 问题
        "EMOTION" -> "\u60C5\u7EEA"    // 情绪
        else -> type
    }
}
