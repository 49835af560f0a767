package com.ixrator.card.ui4

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixrator.card.transcript.ContentItemDto

// 整理结果卡片内容：类型 · 标题，下方显示创建时间
internal class OrganizedDialogItem(private val item: ContentItemDto) {
    /**
     * A ColumnScope extension, so the two lines stack vertically in the caller's Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text("${AiLabels4.type(item.type)} · ${item.title}",
            fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // The creation time sits 2dp below the title line.
        Text("来自 ${formatContentCreatedAt4(item.createdAt)}",
            fontSize = 11.sp, color = Ui4.muted, modifier = Modifier.padding(top = 2.dp))
    }
}
