/*
 * Sentences and gaps share one sealed type, so a single list can hold both and be matched
 * exhaustively.
 */
package com.ixrator.card.transcript

import com.ixrator.card.db.UtteranceCacheEntity

// ─── 扩展行模型（sentence + gap 统一） ─────────────────────────────

internal sealed interface TranscriptRowItem {
    data class Sentence(val entity: UtteranceCacheEntity) : TranscriptRowItem
    data class Gap(val gap: TranscriptFormat.Gap) : TranscriptRowItem
}
