package com.ixrator.card.transcript

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.PlaybackPrefs
import com.ixrator.card.db.TranscriptCacheEntity

// State accessors used by the transcript card.
private fun sessionsState(holder: MutableState<TranscriptController.SessionsUiState>) =
    holder.value

private fun expandedFlag(holder: MutableState<Boolean>) = holder.value

private fun setExpandedFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun intervalDialogFlag(holder: MutableState<Boolean>) = holder.value

private fun setIntervalDialogFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun intervalInputText(holder: MutableState<String>) = holder.value

private fun setIntervalInputText(holder: MutableState<String>, value: String) {
    holder.value = value
}

@Composable
private fun TranscriptSessionRow(
    item: TranscriptCacheEntity,
    onOpenDetail: () -> Unit,
    onRetry: () -> Unit
) {
    val context = LocalContext.current
    // A user-defined session title takes precedence over the formatted start time.
    val custom = PlaybackPrefs.sessionTitle(context, item.sessionId)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenDetail)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text column all width left after the trailing button or label,
        // keeping that element at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            // Elvis binds looser than ifBlank, so only the formatted time falls back to the first
            // 8 characters of the session id; a blank custom title is shown as is. An id shorter
            // than 8 characters is shown whole.
            Text(
                text = custom ?: TranscriptFormat.formatSessionTime(item.sessionStartedAtUtcMs)
                    .ifBlank { item.sessionId.take(8) },
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = "句子 ${item.sentenceCount} 句 · ${TranscriptFormat.statusLabel(item.transcriptState)}",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The retry button needs both conditions; a FAILED row with no failedTaskId gets the plain
        // status label instead.
        if (item.transcriptState == "FAILED" && item.failedTaskId != null) {
            OutlinedButton(onClick = onRetry) {
                Text("重转")
            }
        } else {
            Text(
                text = TranscriptFormat.statusLabel(item.transcriptState),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}
