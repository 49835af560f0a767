package com.ixrator.card.ui2

import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.TranscriptFormat

/** 详情页列表项：转写句子或间隔。 */
sealed interface Ui2DetailRow {
    /** 一句转写。 */
    data class Sentence(val entity: UtteranceCacheEntity) : Ui2DetailRow

    /** 句子间的间隔。 */
    data class Gap(val gap: TranscriptFormat.Gap) : Ui2DetailRow
}
