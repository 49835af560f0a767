package com.ixrator.card.ui3

/** 首页列表里的一行。 */
private data class HomeRow3(
    val key: String,
    val title: String,
    val sub: String,
    val time: String,           // 已格式化好的时间文本
    val state: String,
    val startedAtMillis: Long,  // 毫秒时间戳
    val onClick: () -> Unit
)
