/*
 * Lays out one row: green badge, a label filling spare width, the utterance-revision count and an
 * arrow.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixrator.card.transcript.RevisionHistoryDto
import com.ixrator.card.ui4.IconBox

/** 迷你标记 + 修订历史 + 条数 + 箭头。 */
@Composable
internal fun RowScope.HistoryRowContent(history: RevisionHistoryDto?) {
    IconBox("改", Ui3.Green)
    Spacer(Modifier.width(10.dp))
    // Weight 1f lets the label take the leftover width, pushing the count and arrow to the row's
    // end.
    Text("修订历史", modifier = Modifier.weight(1f), fontSize = 14.sp)
    // A null history gives 0, so the row still shows "0 条".
    val patchCount = history?.utteranceRevisions?.size ?: 0
    Text("$patchCount 条", color = Ui3.muted, fontSize = 12.sp)
    Text("›", color = Ui3.muted, modifier = Modifier.padding(start = 6.dp), fontSize = 15.sp)
}
