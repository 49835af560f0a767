/*
 * Renders the summary row for revision history: an icon box, a title, the number of utterance
 * revisions and a trailing arrow.
 */
package com.ixrator.card.ui4

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.RevisionHistoryDto

class RevisionHistoryContent(private val history: RevisionHistoryDto?) {
    @Composable
    fun ColumnScope.Content() {
        Ui4Row(minHeight = 48.dp) {
            IconBox("改", Ui4.green)
            Spacer(Modifier.width(10.dp))
            Text("修订历史", fontSize = 14.sp, modifier = Modifier.weight(1f))
            // If history is null or it has no revision list, the count falls back to 0 and shows
            // "0 条".
            Text("${history?.utteranceRevisions?.size ?: 0} 条", color = Ui4.muted, fontSize = 12.sp)
            Text("›", color = Ui4.muted, fontSize = 15.sp, modifier = Modifier.padding(start = 6.dp))
        }
    }
}
