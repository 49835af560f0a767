package com.ixrator.card.ui4

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Summary card for today's recordings, which expands and collapses on tap.
@Composable
private fun Hero4(todayCount: Int, todayMinutes: Int, pendingCount: Int, expanded: Boolean, onToggle: () -> Unit) {
    // The hero doubles as a summary panel: tap to expand or collapse the detail.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .clip(RoundedCornerShape(Ui4.rHero.dp))
            .background(Brush.linearGradient(listOf(Ui4.heroStart, Ui4.heroEnd),
                Offset.Zero, Offset(600f, 300f)))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onToggle
            )
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text("今日总结 · AI 生成", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        // The minutes are shown exactly as passed in, with no rounding here.
        Text("今天 $todayCount 段录音 · 共约 $todayMinutes 分钟",
            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 3.dp, bottom = 6.dp))
        // Expansion state is owned by the caller and flipped through onToggle, so this card keeps
        // no state of its own.
        if (expanded) {
            // Only a positive pendingCount shows the pending line; zero or a negative count falls
            // through to the all-done message.
            Text(
                if (pendingCount > 0) "还有 $pendingCount 条待上传/待转写，其他都已转写完成。"
                else "全部录音都已上传并转写，今天辛苦了。",
                color = Color.White.copy(alpha = 0.95f),
                fontSize = 13.sp, lineHeight = 21.sp
            )
        }
        // This label is only a hint: the whole column handles the tap, with the ripple turned off
        // by indication = null.
        Text(if (expanded) "收起 ▲" else "展开 ▼",
            color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp))
    }
}
