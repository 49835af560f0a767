package com.ixrator.card.ui4

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
// 内部小组件
// ---------------------------------------------------------------------------

@Composable
private fun DateInput4(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // The placeholder is drawn first so the text field stacks above it.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The placeholder shows only while the value is empty and goes away with the first kept
        // character.
        if (value.isEmpty()) {
            Text(placeholder, color = Ui4.muted, fontSize = 12.sp)
        }
        // The field is controlled: only the filtered text is passed up, so typing "20a24" reports
        // "2024" and a longer paste keeps its first 10 allowed characters.
        BasicTextField(
            value = value,
            // Keep only digits and '-', at most 10 characters
            onValueChange = { new ->
                val filtered = new.filter { it.isDigit() || it == '-' }.take(10)
                onValueChange(filtered)
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(color = Ui4.text, fontSize = 12.sp),
            cursorBrush = SolidColor(Ui4.accent),
        )
    }
}

// ---------------------------------------------------------------------------
// StatusStrip4 — 状态条
// ---------------------------------------------------------------------------

@Composable
fun StatusStrip4(
    pendingCount: Int,
    paired: Boolean,
    onClick: () -> Unit,
) {
    // Modifier order matters: the top padding sits outside the rounded clip, clip precedes
    // background and clickable so both follow the rounded shape, and the inner padding comes last
    // so it stays inside the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(Ui4.rSearch.dp))
            .background(Ui4.surface)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "🎙 监听中",
            color = Color(0xFF555555),
            fontSize = 12.5.sp,
        )
        Text(
            "·",
            color = Ui4.chevron,
            fontSize = 12.sp,
        )
        // The count is printed as given, including 0.
        Text(
            "$pendingCount 条待转写",
            color = Color(0xFF555555),
            fontSize = 12.5.sp,
        )
        Text(
            "·",
            color = Ui4.chevron,
            fontSize = 12.sp,
        )
        Text(
            if (paired) "服务器已连接" else "未配对",
            color = Color(0xFF555555),
            fontSize = 12.5.sp,
        )
        // Takes all leftover width so the chevron sits at the right edge.
        Spacer(Modifier.weight(1f))
        Text(
            "›",
            color = Ui4.chevron,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
