/*
 * Shows the target speaker in accent color as an arrow, its display label and its sentence count,
 * so label X with 12 renders "→ X（12 句）".
 */
package com.ixrator.card.ui4

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.SpeakerProfileDto

/** 目标人物标签：名字与句数。 */
class SpeakerTargetLabel(
    private val target: SpeakerProfileDto,
) {
    @Composable
    operator fun invoke() {
        Text("→ " + target.displayLabel + "（" + target.speakerCount + " 句）", color =
        Ui4.accent, fontSize = 14.sp)
    }
}
