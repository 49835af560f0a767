package com.ixrator.card.ui2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.AiBodyParser
import com.ixrator.card.transcript.ContentItemDto

@Composable
fun AiSummaryCard(items: List<ContentItemDto>) {
    val sums = items.filter { it.type == "SUMMARY" }
    val tags = items.filter { it.type == "TAG" }
    val emotions = items.filter { it.type == "EMOTION" }
    // With nothing to show, the whole card is left out rather than drawn empty.
    if (sums.isEmpty() && tags.isEmpty() && emotions.isEmpty()) return
    // Plain remember, so the card opens expanded again after the state is lost, such as on a
    // configuration change.
    var expanded by remember { mutableStateOf(true) }
    FoldCard(title = "AI 总结", expanded = expanded, onToggle = { expanded = !expanded }, emoji = "📝") {
        sums.forEach { item ->
            Text(item.title, fontSize = 13.sp, lineHeight = 21.sp, modifier = Modifier.padding(bottom = 6.dp))
        }
        tags.forEach { item ->
            val tagList = remember(item.body) { AiBodyParser.parseTags(item.body) }
            if (tagList.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    tagList.forEach { Tag(it, kind = "info") }
                }
            }
        }
        emotions.forEach { e ->
            val em = remember(e.body) { AiBodyParser.parseEmotion(e.body) } ?: return@forEach
            Spacer(Modifier.height(8.dp))
            Text("整体情绪：${em.overall}", fontSize = 13.sp, fontWeight = FontWeight.Medium)
            em.highlights.forEach { Text("· $it", fontSize = 12.sp, color = Ui2.muted, lineHeight = 19.sp) }
        }
    }
}

@Composable
fun AiOrganizeCardV2(
    items: List<ContentItemDto>,
    busy: Boolean,
    canOrganize: Boolean,
    onOrganize: () -> Unit,
    onFeedback: (item: ContentItemDto, feedbackType: String, message: String) -> Unit,
    onEdit: (ContentItemDto) -> Unit,
) {
    var expanded by remember { mutableStateOf(true) }
    FoldCard(
        title = "AI 整理", expanded = expanded, onToggle = { expanded = !expanded }, emoji = "🧠",
        headerAction = {
            if (canOrganize) TextButton(onClick = onOrganize, enabled = !busy) { Text(if (busy) "整理中…" else "整理本段") }
        },
    ) {
        // SUMMARY, TAG and EMOTION items are drawn by AiSummaryCard, and JOURNAL is left out too,
        // so only the remaining types are listed here; add any new summary-style type to both
        // places.
        val shown = items.filter { it.type !in setOf("SUMMARY", "TAG", "EMOTION", "JOURNAL") }
        if (shown.isEmpty()) {
            Text("还没有 AI 整理结果。点右上角“整理本段”，或等待每 30 分钟自动整理。", fontSize = 13.sp, lineHeight = 20.sp, color = Ui2.muted)
            // Ends the card content after the placeholder so the empty list is not iterated.
            return@FoldCard
        }
        shown.forEach { item ->
            // Remember the per-item edit lambda, keyed on onEdit and item.
            val onEditItem = remember(onEdit, item) { { onEdit(item) } }
            AiItemRowV2(
                item = item,
                onFeedback = onFeedback,
                onEdit = onEditItem,
            )
        }
    }
}
