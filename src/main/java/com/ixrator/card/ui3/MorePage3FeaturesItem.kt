/*
 * Adds one lazy-list item holding a titled card of four tappable rows, three of which show a muted
 * count read from the caller's state holders. The journal, speaker and settings rows pass taps to
 * callbacks, while the organized-items row sets showOrganized to true and leaves the caller to
 * react. The states are read inside the item's composable content, so a change to any of them
 * recomposes it.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.ui2.GroupTitle
import com.ixrator.card.ui4.IconBox

internal fun LazyListScope.morePage3FeaturesItem(
    onOpenJournal: () -> Unit,
    onOpenSpeakers: () -> Unit,
    onOpenSettings: () -> Unit,
    allState: MutableState<TranscriptController.AllAiContentsUiState?>,
    showOrganized: MutableState<Boolean>,
    speakersState: MutableState<TranscriptController.SpeakersUiState?>
) {
    // A single item rather than one per row, so the title, card and trailing spacer scroll as one
    // unit.
    item {
        GroupTitle("功能")
        Ui3Card(padding = 0.dp) {
            Ui3Row(mono = true, minHeight = 52.dp, onClick = onOpenJournal) {
                IconBox("📔")
                Spacer(Modifier.width(10.dp))
                Text("日记", Modifier.weight(1f), fontSize = 15.sp)
                // A null allState becomes an empty list, so the count text is still built, from
                // zero items, instead of being skipped.
                val items = allState.value?.items.orEmpty()
                Text(journalCountText3(items), fontSize = 13.sp, color = Ui3.muted)
                Text("›", modifier = Modifier.padding(start = 6.dp), fontSize = 17.sp, color = Ui3.muted)
            }
            Ui3Row(mono = true, minHeight = 52.dp, onClick = { showOrganized.value = true }) {
                IconBox("✅")
                Spacer(Modifier.width(10.dp))
                Text("待办 · 日程 · 想法", Modifier.weight(1f), fontSize = 15.sp)
                // This reads the same list as the journal row, and organizedCountText3 derives its
                // own count from it.
                val items = allState.value?.items.orEmpty()
                Text(organizedCountText3(items), fontSize = 13.sp, color = Ui3.muted)
                Text("›", modifier = Modifier.padding(start = 6.dp), fontSize = 17.sp, color = Ui3.muted)
            }
            Ui3Row(mono = true, minHeight = 52.dp, onClick = onOpenSpeakers) {
                IconBox("👥")
                Spacer(Modifier.width(10.dp))
                Text("发言人档案", Modifier.weight(1f), fontSize = 15.sp)
                // A null speakersState gives an empty list, so the row reads "0 人" until profiles
                // arrive.
                val profiles = speakersState.value?.profiles.orEmpty()
                Text("${profiles.size} 人", fontSize = 13.sp, color = Ui3.muted)
                Text("›", modifier = Modifier.padding(start = 6.dp), fontSize = 17.sp, color = Ui3.muted)
            }
            // Unlike the rows above, this row has no mono flag and no count, and its chevron has
            // no start padding.
            Ui3Row(minHeight = 52.dp, onClick = onOpenSettings) {
                IconBox("⚙")
                Spacer(Modifier.width(10.dp))
                Text("设置", Modifier.weight(1f), fontSize = 15.sp)
                Text("›", fontSize = 17.sp, color = Ui3.muted)
            }
        }
        // A 16 dp gap separates this group from whatever item follows.
        Spacer(Modifier.height(16.dp))
    }
}
