/*
 * Renders an accent arrow label naming a target speaker profile and its sentence count, so a
 * profile labelled A with 12 shows "→ A（12 句）".
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.SpeakerProfileDto

internal class SpeakerTargetLabelContent(private val target: SpeakerProfileDto) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            "→ ${target.displayLabel}（${target.speakerCount} 句）",
            color = Ui3.accent,
            fontSize = 14.sp,
        )
    }
}
