/*
 * Defines the app's fixed light palette as Compose Color constants, plus corner radii and one
 * elevation as bare Ints. Colors are ARGB hex with alpha in the top byte. Most of them come in
 * background/text pairs for status pills, chips and org categories. Ui4Theme maps a subset of them
 * onto Material 3 color roles.
 */
package com.ixrator.card.ui4

import androidx.compose.ui.graphics.Color

/**
 * Ui4 设计色板与圆角常量.
 *
 * 状态胶囊 (pending/processing/done/failed) 各自独立语义色, 与品牌色分离.
 */
object Ui4 {
    /**
     * surface and cardStrong are both opaque white, so cards stand apart only from the light-gray
     * Bg.
     */
    val Bg                = Color(0xFFF2F2F7)
    val surface           = Color(0xFFFFFFFF)
    val cardStrong        = Color(0xFFFFFFFF)
    val text              = Color(0xFF1C1C1E)
    val muted             = Color(0xFF8E8E93)
    val border            = Color(0x29606067)  // rgba(96,96,103,0.16)
    val chevron           = Color(0xFFC7C7CC)

    val accent            = Color(0xFF0A84FF)

    val green             = Color(0xFF34C759)
    val red               = Color(0xFFFF3B30)
    val Orange            = Color(0xFFFF9F0A)
    val purple            = Color(0xFF8E8AF7)
    val teal              = Color(0xFF30B0C7)
    val gray              = Color(0xFF8E8E93)

    val heroStart         = Color(0xFF4F8EF7)
    val heroEnd           = Color(0xFF6AA6FF)
    /**
     * Same RGB as accent at alpha 0x40, about 25% opacity.
     */
    val HeroShadow        = Color(0x400A84FF)

    /**
     * ProcessingText and FailedText repeat the accent and red values as separate literals, so
     * changing accent or red does not update the pills.
     */
    val DoneBg            = Color(0xFFE6F8EC)
    val DoneText          = Color(0xFF1D9E4A)
    val pendingBg         = Color(0xFFF3F3F5)
    val PendingText       = Color(0xFF8E8E93)
    val processingBg      = Color(0xFFEAF3FF)
    val ProcessingText    = Color(0xFF0A84FF)
    val FailedBg          = Color(0xFFFFEBEB)
    val FailedText        = Color(0xFFFF3B30)

    val ChipBg            = Color(0xFFEAF3FF)
    val ChipText          = Color(0xFF0A5DC2)

    val PlayingBg         = Color(0xFFEAF3FF)
    val MarkBg            = Color(0xFFFFE08A)

    val SliderTrack       = Color(0xFFE5E5EA)

    val MiniBtnBg         = Color(0xFFF0F0F3)

    /**
     * Alpha 0xEB is about 92% and 0xF5 about 96%, so content behind the player and tab bar shows
     * through faintly.
     */
    val PlayerDark        = Color(0xEB1C1C1E)
    val TabBarBg          = Color(0xF5FFFFFF)

    /**
     * Black at alpha 0x10, 0x2E and 0x66, roughly 6%, 18% and 40% opacity.
     */
    val CardShadow        = Color(0x10000000)
    val panelShadow       = Color(0x2E000000)
    val Mask              = Color(0x66000000)

    val OrgTaskBg         = Color(0xFFEAF3FF)
    val OrgTaskText       = Color(0xFF0A5DC2)
    val OrgEventBg        = Color(0xFFE0F4F8)
    val OrgEventText      = Color(0xFF0E7F96)
    val OrgDecisionBg     = Color(0xFFE6F8EC)
    val OrgDecisionText   = Color(0xFF1D9E4A)
    val OrgQuestionBg     = Color(0xFFFFF3E0)
    val OrgQuestionText   = Color(0xFFB26A00)
    val OrgIdeaBg         = Color(0xFFF0EDFF)
    val OrgIdeaText       = Color(0xFF6A5AE0)
    val OrgJournalBg      = Color(0xFFFFECEB)
    val OrgJournalText    = Color(0xFFC0392B)
    val OrgBadge          = Color(0xFF34C759)

    val RevDiffBg         = Color(0xFFE6F8EC)

    /**
     * Plain Ints with no unit attached.
     */
    val RCard             = 12
    val rSearch           = 10
    val RPanel            = 14
    val RModal            = 16
    val RIcon             = 7
    val RSent             = 10
    val rHero             = 16
    val RPill             = 999
    val CardElevation     = 1
}
