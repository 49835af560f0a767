package com.ixrator.card.ui2

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.TranscriptFormat

@Composable
private fun SpeakersInSessionCard(sentences: List<UtteranceCacheEntity>, onOpenSpeaker: (String) -> Unit) {
    val groups = remember(sentences) {
        // Sentences with a profile group by its id. Others group under a "label:" key built from
        // display name, label or "unknown", so they never merge with a profile id. Groups keep
        // first-appearance order.
        sentences.groupBy { s -> s.speakerProfileId ?: "label:${s.speakerDisplayName ?: s.speakerLabel ?: "unknown"}" }.toList()
    }
    if (groups.isEmpty()) return
    var expanded by remember { mutableStateOf(false) }
    FoldCard(
        title = "发言人",
        expanded = expanded,
        onToggle = { expanded = !expanded },
        accentGlyph = "👥",
    ) {
        groups.forEach { (_, list) ->
            val head = list.first()
            // A blank display name falls back to the formatted speaker label.
            val name = head.speakerDisplayName?.takeIf { it.isNotBlank() }
                ?: TranscriptFormat.speakerDisplay(head.speakerLabel)
            Ui2Row(
                onClick = { head.speakerProfileId?.let { onOpenSpeaker(it) } },
                enabled = true,
                minHeight = 40.dp,
            ) { modifier ->
                SpeakersInSessionRowContent(name, list)
            }
        }
        Text("点人物进入档案，可起名、合并、锁定；没有档案的不会跳转。", color = Ui2.muted, fontSize = 11.5.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
private fun HighlightsCard(sentences: List<UtteranceCacheEntity>) {
    // Only sentences with a non-empty emotion display count. With none, the card is hidden.
    val lines = remember(sentences) { sentences.filter { !TranscriptFormat.emotionDisplay(it.emotion).isNullOrEmpty() } }
    if (lines.isEmpty()) return
    var expanded by remember { mutableStateOf(false) }
    FoldCard(
        title = "高光时刻",
        expanded = expanded,
        onToggle = { expanded = !expanded },
        accentGlyph = "✨",
    ) {
        lines.forEach { s ->
            val line = "· ${TranscriptFormat.emotionDisplay(s.emotion)} ${TranscriptFormat.formatTimeMs(s.startOffsetMs)} ${s.displayText.take(40)}${if (s.displayText.length > 40) "…" else ""}"
            Text(line, color = Ui2.text, fontSize = 12.5.sp, lineHeight = 19.sp, modifier = Modifier.padding(vertical = 3.dp))
        }
    }
}
