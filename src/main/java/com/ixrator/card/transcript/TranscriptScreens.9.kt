package com.ixrator.card.transcript

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Lists AI items grouped by type, each non-empty group under a localized heading.
@Composable
private fun AiItemsList(
    items: List<ContentItemDto>,
    onJump: (String) -> Unit,
    onEdit: (ContentItemDto) -> Unit,
    onFeedback: (ContentItemDto, String, String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // groupBy keeps types in the order they first appear in items, so headings follow the
        // input rather than the order listed below. An empty list renders nothing.
        items.groupBy { it.type }.forEach { (type, group) ->
            if (group.isNotEmpty()) {
                // Unrecognized types fall back to the raw type string as their heading.
                val title = when (type) {
                    "SUMMARY" -> "摘要"
                    "TASK" -> "待办"
                    "EVENT" -> "日程"
                    "PROMISE" -> "承诺"
                    "QUESTION" -> "问题"
                    "DECISION" -> "决定"
                    "IDEA" -> "灵感"
                    "EMOTION" -> "情绪概览"
                    "TAG" -> "标签"
                    else -> type
                }
                Text(text = title, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Items within a group keep their original relative order.
                group.forEach { item -> AiItemRow(item, onJump, onEdit, onFeedback) }
            }
        }
    }
}
