package com.ixrator.card.ui4

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.ui2.GroupTitle

// ============================================================================
// 更多 Tab
// ============================================================================

@Composable
fun LazyItemScope.MorePage4ItemContent(
    onOpenJournal: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSpeakers: () -> Unit,
    allState: MutableState<TranscriptController.AllAiContentsUiState?>,
    speakersState: MutableState<TranscriptController.SpeakersUiState?>,
    showOrganized: MutableState<Boolean>,
) {
    GroupTitle("功能")
    Ui4Card(padding = 0.dp) {
        Ui4Row(height = 52.dp, hasDivider = true, onClick = onOpenJournal) {
            IconBox("📔"); Spacer(Modifier.width(10.dp))
            // The title takes the remaining width, which pushes the count and arrow to the right
            // edge.
            Text("日记", fontSize = 15.sp, modifier = Modifier.weight(1f))
            // A null state means contents are not loaded yet; counting an empty list keeps the row
            // usable instead of waiting.
            Text(journalCountText4(allState.value?.items ?: emptyList()), color = Ui4.muted, fontSize = 13.sp)
            Text("›", color = Ui4.muted, fontSize = 17.sp, modifier = Modifier.padding(start = 6.dp))
        }
        // This row only sets the shared flag instead of calling a navigation callback; the caller
        // decides what opening it looks like.
        Ui4Row(height = 52.dp, hasDivider = true, onClick = { showOrganized.value = true }) {
            IconBox("✅"); Spacer(Modifier.width(10.dp))
            Text("待办 · 日程 · 想法", fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(organizedCountText4(allState.value?.items ?: emptyList()), color = Ui4.muted, fontSize = 13.sp)
            Text("›", color = Ui4.muted, fontSize = 17.sp, modifier = Modifier.padding(start = 6.dp))
        }
        Ui4Row(height = 52.dp, hasDivider = true, onClick = onOpenSpeakers) {
            IconBox("👥"); Spacer(Modifier.width(10.dp))
            Text("发言人档案", fontSize = 15.sp, modifier = Modifier.weight(1f))
            // Shows "0 人" while speaker state is null or has no profiles, so the row never renders
            // a blank count.
            Text("${speakersState.value?.profiles?.size ?: 0} 人", color = Ui4.muted, fontSize = 13.sp)
            Text("›", color = Ui4.muted, fontSize = 17.sp, modifier = Modifier.padding(start = 6.dp))
        }
        // The last row has no divider because nothing follows it inside the card.
        Ui4Row(height = 52.dp, onClick = onOpenSettings) {
            IconBox("🔌"); Spacer(Modifier.width(10.dp))
            Text("本地模型设置", fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text("更多 ›", color = Ui4.muted, fontSize = 13.sp)
        }
    }
    Spacer(Modifier.height(16.dp))

}
