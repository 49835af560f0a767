package com.ixrator.card.transcript

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.db.UtteranceCacheEntity

/**
 * Draws one utterance as a card. The whole card handles click and long click. The edit and
 * assign-speaker buttons have their own callbacks.
 */
@Composable
private fun SentenceRow(
    entity: UtteranceCacheEntity,
    highlighted: Boolean,
    focus: Boolean,
    showDiff: Boolean,
    query: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onEdit: () -> Unit,
    onAssignSpeaker: () -> Unit
) {
    // Highlighted takes precedence over focus. A row that is both uses the primary container
    // colour.
    val bg = when {
        highlighted -> MaterialTheme.colorScheme.primaryContainer
        focus -> MaterialTheme.colorScheme.tertiaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick
            ),
        colors = CardDefaults.cardColors(containerColor = bg)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = TranscriptFormat.formatTimeMs(entity.startOffsetMs) + " ~ " +
                            TranscriptFormat.formatTimeMs(entity.endOffsetMs),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // A blank or null display name falls back to the label-based name. If that is also
                // empty, no speaker text is shown.
                val speakerDisplay = entity.speakerDisplayName?.takeIf { it.isNotBlank() }
                    ?: TranscriptFormat.speakerDisplay(entity.speakerLabel)
                if (speakerDisplay.isNotEmpty()) {
                    Text(
                        text = speakerDisplay,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp
                    )
                }
                // An empty emotion string hides this label, so the row has no gap.
                val emotion = TranscriptFormat.emotionDisplay(entity.emotion)
                if (emotion.isNotEmpty()) {
                    Text(
                        text = emotion,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
                // This badge depends only on the revised flag, so it still shows when the revised
                // text matches the original.
                if (entity.revised) {
                    Text(
                        text = "已修改",
                        color = MaterialTheme.colorScheme.tertiary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // The before/after pair appears only when all three hold. A revised entry whose text
            // still equals displayText, or any entry with showDiff off, falls through to the
            // single searchable line below.
            if (showDiff && entity.revised && entity.text != entity.displayText) {
                Text(
                    text = "原文：${entity.text}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    textDecoration = TextDecoration.LineThrough
                )
                Spacer(modifier = Modifier.height(2.dp))
                // The search query is not passed in the diff view, so only the plain single-line
                // view below receives the query.
                HighlightedText(
                    text = "修改后：${entity.displayText}",
                    query = "",
                    fontSize = 15.sp,
                    color = MaterialTheme.colorScheme.primary
                )
            } else {
                val textColor = if (highlighted)
                    MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                HighlightedText(
                    text = entity.displayText,
                    query = query,
                    fontSize = 16.sp,
                    color = textColor
                )
            }
            Spacer(modifier = Modifier.height(2.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = onEdit, modifier = Modifier.padding(0.dp)) {
                    Text("修改", fontSize = 11.sp)
                }
                TextButton(onClick = onAssignSpeaker, modifier = Modifier.padding(0.dp)) {
                    Text("指定说话人", fontSize = 11.sp)
                }
            }
        }
    }
}
