package com.ixrator.card.ui2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.ContentItemDto

@Composable
private fun AiItemRowV2(
    item: ContentItemDto,
    onFeedback: (ContentItemDto, String, String?) -> Unit,
    onEdit: () -> Unit,
) {
    val emoji = when (item.type) {
        "QUESTION" -> "❓"
        "IDEA" -> "💡"
        "TASK" -> "✅"
        "EVENT" -> "📅"
        "PROMISE" -> "🤝"
        "DECISION" -> "🧭"
        else -> "•"
    }
    // Unknown types show their raw type string, while the emoji falls back to a plain bullet.
    val label = when (item.type) {
        "QUESTION" -> "问题"
        "IDEA" -> "想法"
        "TASK" -> "待办"
        "EVENT" -> "日程"
        "PROMISE" -> "承诺"
        "DECISION" -> "决定"
        else -> item.type
    }
    // Top alignment keeps the emoji level with the first title line when the title wraps.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(emoji, fontSize = 14.sp)
        Spacer(Modifier.width(6.dp))
        // weight(1f) gives the column all width left after the emoji and spacer, so long titles
        // wrap inside it instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.title,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 19.sp,
            )
            // Type label followed by time, duplicate and state hints
            val meta = buildString {
                append(label)
                if (item.eventStartAt != null) {
                    append(" · " + AiFormatV2.time(item.eventStartAt))
                }
                if (item.duplicateOf != null) {
                    append(" · 与已有条目重复")
                }
                // States are mutually exclusive, so at most one state hint is appended; other
                // states add none.
                if (item.state == "CONFIRMED") {
                    append(" · 已确认")
                }
                if (item.state == "CANCELLED") {
                    append(" · 已忽略")
                }
            }
            Text(
                meta,
                modifier = Modifier.padding(top = 1.dp),
                color = Ui2.muted,
                fontSize = 11.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                // Adopt and Ignore report through onFeedback with a null third argument; Edit
                // calls onEdit and never reaches onFeedback.
                TextButton(
                    onClick = { onFeedback(item, "ADOPT", null) },
                    contentPadding = PaddingValues(4.dp),
                ) { Text("采纳") }
                TextButton(
                    onClick = { onFeedback(item, "IGNORE", null) },
                    contentPadding = PaddingValues(4.dp),
                ) { Text("忽略") }
                TextButton(
                    onClick = onEdit,
                    contentPadding = PaddingValues(4.dp),
                ) { Text("编辑") }
            }
        }
    }
}
