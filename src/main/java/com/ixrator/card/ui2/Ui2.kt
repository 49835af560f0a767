/*
 * Defines the shared ui2 palette as Compose Color constants written as 0xAARRGGBB, so the first
 * byte is alpha: 0xFF is opaque, while 0x29 and 0x12 give translucent border and shadow tints.
 */
package com.ixrator.card.ui2

import androidx.compose.ui.graphics.Color

/** ui2 界面配色。 */
object Ui2 {
    val Bg = Color(0xFFF2F2F7)
    val surface = Color(0xFFFFFFFF)
    val text = Color(0xFF1C1C1E)
    val muted = Color(0xFF8E8E93)

    val border = Color(0x29606067)         // rgba(96,96,103,0.16)
    val Shadow = Color(0x12000000)         // rgba(0,0,0,0.07)

    val accent = Color(0xFF0A84FF)
    val green = Color(0xFF34C759)
    val red = Color(0xFFFF3B30)
    val orange = Color(0xFFFF9F0A)
    val Purple = Color(0xFF8E8AF7)
    val Teal = Color(0xFF30B0C7)

    val heroStart = Color(0xFF4F8EF7)
    val heroEnd = Color(0xFF6AA6FF)

    // 状态配色：背景 + 文字
    val doneBg = Color(0xFFE6F8EC); val doneText = Color(0xFF1D9E4A)
    val pendingBg = Color(0xFFF3F3F5); val pendingText = Color(0xFF8E8E93)
    val processingBg = Color(0xFFEAF3FF); val processingText = Color(0xFF0A84FF)
    /**
     * Same value as processingBg, so playing and processing states share one background.
     */
    val playingBg = Color(0xFFEAF3FF)

    val markBg = Color(0xFFFFE08A)         // 标记浅黄底

    val mask = Color(0xB3000000)           // 遮罩，70% 黑
}
