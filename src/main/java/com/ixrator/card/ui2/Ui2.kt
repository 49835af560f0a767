package com.ixrator.card.ui2

import androidx.compose.ui.graphics.Color

/** ui2 界面配色。 */
object Ui2 {
    val Bg = Color(0xFFF2F2F7)
    val Surface = Color(0xFFFFFFFF)
    val Text = Color(0xFF1C1C1E)
    val Muted = Color(0xFF8E8E93)

    /**
     * The first byte is alpha, so 0x29 is 41/255, about 16%.
     */
    val Border = Color(0x29606067)         // rgba(96,96,103,0.16)
    val Shadow = Color(0x12000000)         // rgba(0,0,0,0.07)

    val Accent = Color(0xFF0A84FF)
    val Green = Color(0xFF34C759)
    val Red = Color(0xFFFF3B30)
    val Orange = Color(0xFFFF9F0A)
    val Purple = Color(0xFF8E8AF7)
    val Teal = Color(0xFF30B0C7)

    val HeroStart = Color(0xFF4F8EF7)
    val HeroEnd = Color(0xFF6AA6FF)

    // 状态配色：背景 + 文字
    val DoneBg = Color(0xFFE6F8EC); val DoneText = Color(0xFF1D9E4A)
    val PendingBg = Color(0xFFF3F3F5); val PendingText = Color(0xFF8E8E93)
    /**
     * These are the same values as Accent but separate constants, so editing Accent leaves them
     * unchanged.
     */
    val ProcessingBg = Color(0xFFEAF3FF); val ProcessingText = Color(0xFF0A84FF)
    val PlayingBg = Color(0xFFEAF3FF)

    val MarkBg = Color(0xFFFFE08A)         // 标记浅黄底

    val Mask = Color(0xB3000000)           // 遮罩，70% 黑
}
