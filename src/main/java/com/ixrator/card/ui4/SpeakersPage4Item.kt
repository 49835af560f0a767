/*
 * Draws the top of the speaker-profile page inside a lazy list item: a row with a back link and a
 * refresh link, then a title and a hint. Back calls onBack directly. Refresh launches
 * TranscriptController.refreshSpeakers in the supplied coroutine scope.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.ixrator.card.transcript.TranscriptController

private class SpeakersPage4Item(
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context
) {
    /**
     * A member extension on LazyItemScope, so it can only be called where this object and an item
     * scope are both receivers.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed at 72dp wide, and indication is null, so taps show no ripple.
            Text(
                "‹ 返回",
                color = Ui4.accent,
                fontSize = 15.sp,
                modifier = Modifier
                    .width(72.dp)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onBack() },
            )
            // The weight takes all spare width, which pushes refresh to the row's right edge.
            Spacer(Modifier.weight(1f))
            Text(
                "刷新",
                color = Ui4.accent,
                fontSize = 13.sp,
                modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    // Launched rather than called because the click lambda is not a suspend
                    // context.
                    scope.launch { TranscriptController.refreshSpeakers(context) }
                },
            )
        }
        Text("发言人档案", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Explains how to name unknown speakers, merge duplicates and tap a speaker to list every
        // line they said.
        Text(
            "给未知人物起名字、把同一个人合并起来；转写里会直接显示人物名。点人物可查看他说过的每一句话。",
            color = Ui4.muted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))
    }
}
