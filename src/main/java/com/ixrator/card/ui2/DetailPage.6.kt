package com.ixrator.card.ui2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.TranscriptFormat

// One transcript sentence row: number, speaker, emotion, time range, revised mark,
// highlighted text and the edit / assign / copy actions.
@Composable
private fun SentenceRowV2(
    entity: UtteranceCacheEntity,
    highlighted: Boolean,
    query: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onEdit: () -> Unit,
    onAssign: () -> Unit,
) {
    // A CompositionLocal can only be read during composition, so it is captured here for use
    // inside the copy click handler.
    val clipboardManager = LocalClipboardManager.current
    val container = if (highlighted) Ui2.playingBg else Color.White
    // Modifier order matters here. The outer padding sits outside the clip and gives the gap
    // between rows, and that gap is not clickable. Clip comes before background so the fill gets
    // the rounded corners. Click handling comes before the inner 12dp padding, so the whole card
    // area takes taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(container)
            .let { if (highlighted) it.border(1.dp, Ui2.accent, RoundedCornerShape(12.dp)) else it }
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Two-digit zero padding gives 7 -> "07". Numbers of 100 and above print in full.
            Text(
                "%02d".format(entity.sequenceNo),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = Ui2.muted,
                modifier = Modifier.width(26.dp),
            )
            // Falls back to the formatted speaker label when no display name is set
            val speaker = entity.speakerDisplayName?.takeIf { it.isNotBlank() }
                ?: TranscriptFormat.speakerDisplay(entity.speakerLabel)
            // Weight takes the leftover width, which pushes emotion, time range and the revised
            // mark to the end of the row.
            Text(
                speaker,
                fontSize = 12.sp,
                color = Ui2.accent,
                modifier = Modifier.weight(1f),
            )
            val emotion = TranscriptFormat.emotionDisplay(entity.emotion)
            // Skipped when empty so no stray end padding is left behind.
            if (emotion.isNotEmpty()) Text(emotion, fontSize = 11.sp, color = Ui2.muted, modifier = Modifier.padding(end = 6.dp))
            Text(
                TranscriptFormat.formatTimeMs(entity.startOffsetMs) + "~" + TranscriptFormat.formatTimeMs(entity.endOffsetMs),
                fontSize = 11.sp,
                color = Ui2.muted,
            )
            if (entity.revised) Text("已改", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Ui2.orange, modifier = Modifier.padding(start = 6.dp))
        }
        Spacer(Modifier.height(5.dp))
        HighlightedTextV2(
            entity.displayText,
            query,
            15.sp,
            if (highlighted) Ui2.accent else Ui2.text,
        )
        Spacer(Modifier.height(2.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            TextButton(onClick = onEdit, contentPadding = PaddingValues(4.dp)) {
                Text("编辑", fontSize = 12.sp, color = Ui2.accent)
            }
            TextButton(onClick = onAssign, contentPadding = PaddingValues(4.dp)) {
                Text("指派", fontSize = 12.sp, color = Ui2.accent)
            }
            // Remembered per clipboard manager and entity, so the button keeps a stable lambda
            // across recompositions and copies the current row's text after the entity changes.
            val onCopy = remember(clipboardManager, entity) {
                { clipboardManager.setText(AnnotatedString(entity.displayText)) }
            }
            TextButton(onClick = onCopy, contentPadding = PaddingValues(4.dp)) {
                Text("复制", fontSize = 12.sp, color = Ui2.accent)
            }
        }
    }
}
