/*
 * Draws a white text glyph for a transcript player control. It shows pause only while playback is
 * running and not paused, and play otherwise.
 */
package com.ixrator.card

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.TranscriptPlayerController

/**
 * Wraps one snapshot of the player UI state; calling the instance inside a composable renders the
 * label.
 */
private class PlayPauseLabel(private val state: TranscriptPlayerController.PlayerUiState) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (state.playing && !state.paused) "⏸" else "▶",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 16.sp,
        )
    }
}
