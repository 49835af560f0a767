/*
 * Shared palette and corner radii for the ui3 screens: colors are Compose Color values built from
 * 0xAARRGGBB literals, while radii and elevation are bare Ints that callers must convert to units
 * themselves.
 */
package com.ixrator.card.ui3

import androidx.compose.ui.graphics.Color

/** 设计色板与圆角常量。 */
object Ui3 {
    /**
     * The top byte is alpha: 0xFF is opaque, while border's 0x29 is 41/255, about 16% opaque.
     */
    val Bg = Color(0xFFF2F2F7)
    val surface = Color(0xFFFFFFFF)
    val text = Color(0xFF1C1C1E)
    val muted = Color(0xFF8E8E93)
    val border = Color(0x29606067)
    val Chevron = Color(0xFFC7C7CC)
    val accent = Color(0xFF0A84FF)
    val Green = Color(0xFF34C759)
    val Red = Color(0xFFFF3B30)
    val Orange = Color(0xFFFF9F0A)
    val Purple = Color(0xFF8E8AF7)
    val teal = Color(0xFF30B0C7)
    val gray = Color(0xFF8E8E93)

    val HeroStart = Color(0xFF4F8EF7)
    val HeroEnd = Color(0xFF6AA6FF)
    /**
     * Same RGB as accent, 0A84FF, at alpha 0x40, about 25%.
     */
    val HeroShadow = Color(0x400A84FF)

    val DoneBg = Color(0xFFE6F8EC)
    val DoneText = Color(0xFF1D9E4A)
    /**
     * Several names share one value; for example, muted, gray and PendingText are all 0xFF8E8E93,
     * but each is a separate val, so editing one leaves the others unchanged.
     */
    val pendingBg = Color(0xFFF3F3F5)
    val PendingText = Color(0xFF8E8E93)
    val processingBg = Color(0xFFEAF3FF)
    val ProcessingText = Color(0xFF0A84FF)
    val FailedBg = Color(0xFFFFEBEB)
    val FailedText = Color(0xFFFF3B30)

    val ChipBg = Color(0xFFEAF3FF)
    val ChipText = Color(0xFF0A5DC2)
    val PlayingBg = Color(0xFFEAF3FF)
    val MarkBg = Color(0xFFFFE08A)
    val SliderTrack = Color(0xFFE5E5EA)
    val MiniBtnBg = Color(0xFFF0F0F3)
    val PlayerDark = Color(0xEB1C1C1E)

    val TabBarBg = Color(0xF5FFFFFF)
    val CardShadow = Color(0x10000000)
    val panelShadow = Color(0x2E000000)
    /**
     * Black at alpha 0x66, which is 102/255 or 40%.
     */
    val Mask = Color(0x66000000)

    /** 整理工作台色板。 */
    val OrgTaskBg = Color(0xFFEAF3FF);     val OrgTaskText = Color(0xFF0A5DC2)
    val OrgEventBg = Color(0xFFE0F4F8);    val OrgEventText = Color(0xFF0E7F96)
    val OrgDecisionBg = Color(0xFFE6F8EC); val OrgDecisionText = Color(0xFF1D9E4A)
    val OrgQuestionBg = Color(0xFFFFF3E0); val OrgQuestionText = Color(0xFFB26A00)
    val OrgIdeaBg = Color(0xFFF0EDFF);     val OrgIdeaText = Color(0xFF6A5AE0)
    val OrgJournalBg = Color(0xFFFFECEB);  val OrgJournalText = Color(0xFFC0392B)
    val OrgBadge = Color(0xFF34C759)
    val RevDiffBg = Color(0xFFE6F8EC)

    /**
     * RPill is 999, far above the other radii, which run from 7 to 16.
     */
    val RCard = 12; val RSearch = 10; val RPanel = 14; val RModal = 16
    val RIcon = 7;  val RSent = 10;   val RHero = 16;  val RPill = 999
    val CardElevation = 1
}
