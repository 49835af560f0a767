/*
 * Places a single revision-history row, at least 48dp tall, in a column card, passing the possibly
 * null history through unchanged.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.ixrator.card.transcript.RevisionHistoryDto

/** 卡片内容：一行修订历史入口。 */
@Composable
internal fun ColumnScope.HistoryCardContent(history: RevisionHistoryDto?) {
    Ui3Row(minHeight = 48.dp) {
        HistoryRowContent(history)
    }
}
