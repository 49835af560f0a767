package com.ixrator.card.transcript

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Speakers card ───────────────────────────────────────────────────

/** Accessors for the speakers card's delegated state. */
private fun speakersState(
    stateDelegate: androidx.compose.runtime.MutableState<TranscriptController.SpeakersUiState>,
) = stateDelegate.value

private fun isExpanded(
    expandedDelegate: androidx.compose.runtime.MutableState<Boolean>,
) = expandedDelegate.value

private fun setExpanded(
    expandedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    expandedDelegate.value = value
}

/** One speaker profile: label, kind, counts, lock status and a manage action. */
@Composable
private fun SpeakerProfileRow(
    profile: SpeakerProfileDto,
    onClick: () -> Unit,
) {
    // Padding comes after clickable, so the padded strip is part of the touch target and a tap
    // anywhere on the row calls onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight takes the leftover width, so the trailing manage label keeps its natural size.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = profile.displayLabel,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            // Only an exact "KNOWN" kind shows the known label; any other value shows unknown. The
            // lock suffix appears only for status "LOCKED", e.g. "已知 · 3 句 · 2 段 · 已锁定".
            Text(
                text = "${if (profile.kind == "KNOWN") "已知" else "未知"} · " +
                    "${profile.speakerCount} 句 · ${profile.sessionCount} 段" +
                    if (profile.status == "LOCKED") " · 已锁定" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        // This label has no click handler of its own; taps reach the row's onClick.
        Text(
            text = "管理",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
        )
    }
}
