package com.ixrator.card.transcript

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one AI-extracted item: its emoji, title, metadata line, tag chips, emotion summary
// and action buttons.
@Composable
private fun AiItemRow(
    item: ContentItemDto,
    onJump: (String) -> Unit,
    onEdit: (ContentItemDto) -> Unit,
    onFeedback: (ContentItemDto, String, String?) -> Unit,
) {
    // Unrecognised types fall back to a plain bullet rather than failing.
    val icon = when (item.type) {
        "EMOTION" -> "🎭"
        "TAG" -> "🏷"
        "SUMMARY" -> "📝"
        "TASK" -> "✅"
        "PROMISE" -> "🤝"
        "EVENT" -> "📅"
        "IDEA" -> "💡"
        "DECISION" -> "🧭"
        "QUESTION" -> "❓"
        else -> "•"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable {
                // Only the first anchor is used for jumping; with no anchors or a blank utterance
                // id the click does nothing.
                val utt = item.anchors.firstOrNull()?.utteranceId
                if (!utt.isNullOrBlank()) onJump(utt)
            },
        verticalAlignment = Alignment.Top,
    ) {
        Text(icon, fontSize = 14.sp)
        Spacer(Modifier.width(6.dp))
        // The weight lets the text column take the width left after the icon, so long titles wrap
        // instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(
                item.title,
                fontSize = 13.sp,
                fontWeight = if (item.type == "SUMMARY") FontWeight.Normal else FontWeight.Medium,
            )
            // The parts are appended in a fixed order: time, duplicate, then state. If none apply
            // the string stays empty and the line is hidden. A CONFIRMED duplicate with no start
            // time gives " · 与已有条目重复 · 已确认".
            val sub = buildString {
                item.eventStartAt?.let { append(AiFormat.time(it)) }
                if (item.duplicateOf != null) append(" · 与已有条目重复")
                if (item.state == "CONFIRMED") append(" · 已确认")
                if (item.state == "CANCELLED") append(" · 已忽略")
            }
            if (sub.isNotBlank()) {
                Text(sub, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (item.type == "TAG") {
                // Keyed on body, so tags are parsed again only when the body text changes, not on
                // every recomposition.
                val tags = remember(item.body) { AiBodyParser.parseTags(item.body) }
                if (tags.isNotEmpty()) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        tags.forEach { tag ->
                            Surface(
                                color = MaterialTheme.colorScheme.secondaryContainer,
                                shape = MaterialTheme.shapes.small,
                            ) {
                                Text(
                                    tag,
                                    fontSize = 11.sp,
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                )
                            }
                        }
                    }
                }
            }
            if (item.type == "EMOTION") {
                // When parseEmotion returns null, neither the overall line nor the highlights are
                // drawn.
                remember(item.body) { AiBodyParser.parseEmotion(item.body) }?.let { emo ->
                    Text("整体情绪：${emo.overall}", fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    emo.highlights.forEach { h ->
                        Text("· $h", fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // 操作行：采纳 / 忽略 / 编辑（仅对可行动条目）
            val actionable = item.type !in setOf("SUMMARY", "TAG", "EMOTION")
            if (actionable) {
                Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                    // Adopt and ignore send null as the third feedback argument; only the edit
                    // path hands the item over for changes.
                    TextButton(
                        onClick = { onFeedback(item, "ADOPT", null) },
                        contentPadding = PaddingValues(4.dp),
                    ) { Text("采纳", fontSize = 11.sp) }
                    TextButton(
                        onClick = { onFeedback(item, "IGNORE", null) },
                        contentPadding = PaddingValues(4.dp),
                    ) { Text("忽略", fontSize = 11.sp) }
                    TextButton(
                        onClick = { onEdit(item) },
                        contentPadding = PaddingValues(4.dp),
                    ) { Text("编辑", fontSize = 11.sp) }
                }
            }
        }
    }
}
