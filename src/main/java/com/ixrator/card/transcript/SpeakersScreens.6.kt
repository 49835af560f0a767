package com.ixrator.card.transcript

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders one utterance as a card whose whole surface calls onClick. The header shows the session
 * start, then the utterance's start and end offsets as a range.
 */
@Composable
private fun ProfileUtteranceRow(
    utterance: ProfileUtteranceDto,
    onClick: () -> Unit
) {
    // The server timestamp string is parsed to milliseconds before formatting.
    val startedAt = TranscriptFormat.formatSessionTime(
        TranscriptFormat.parseServerTimeMs(utterance.sessionStartedAt)
    )
    // Session date prefix is shown only when it could be formatted.
    val timeText = (if (startedAt.isNotBlank()) "$startedAt · " else "") +
        TranscriptFormat.formatTimeMs(utterance.startOffsetMs) + " ~ " +
        TranscriptFormat.formatTimeMs(utterance.endOffsetMs)
    // clickable sits on the card's own modifier, so taps on its padding also reach onClick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = timeText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = utterance.text,
                fontSize = 15.sp,
                lineHeight = 22.sp
            )
        }
    }
}
