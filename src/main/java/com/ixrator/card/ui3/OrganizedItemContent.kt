/*
 * Shows one organized ContentItemDto as two text lines in a column: the mapped type label and the
 * title, then a smaller muted source line.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.ContentItemDto

/** 单条整理结果：类型 · 标题 + 创建时间 */
@Composable
internal fun ColumnScope.OrganizedItemContent(item: ContentItemDto) {
    // Type label and title are joined with " · ", for example label · title.
    Text(
        text = AiLabels3.type(item.type) + " · " + item.title,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
    // The formatted creation time is prefixed with 来自.
    Text(
        text = "来自 " + formatContentCreatedAt3(item.createdAt),
        modifier = Modifier.padding(top = 2.dp),
        color = Ui3.muted,
        fontSize = 11.sp,
    )
}
