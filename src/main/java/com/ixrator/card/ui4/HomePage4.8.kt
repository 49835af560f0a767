package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.PlaybackPrefs
import com.ixrator.card.db.TranscriptCacheEntity
import com.ixrator.card.transcript.TranscriptFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar

/**
 * Times are shown in the system default zone on a 24-hour clock.
 */
private val TimeFormatter4: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
private val TimeDateFormatter4: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")

@Composable
private fun StatusDetailModal4(
    uiStateTitle: String,
    uiStateDetail: String,
    pendingCount: Int,
    paired: Boolean,
    onDismiss: () -> Unit,
    onUploadNow: () -> Unit,
) {
    Ui4Modal(
        onDismiss = onDismiss,
        title = "状态详情",
        actions = {
            Ui4ModalButton("立即上传", enabled = true, onClick = onUploadNow)
            Ui4ModalButton("关闭", primary = true, onClick = onDismiss)
        },
    ) {
        StatusRow4("录音", uiStateTitle)
        StatusRow4("监听状态", uiStateDetail)
        StatusRow4("待转写", "${pendingCount} 条录音")
        StatusRow4("连接", if (paired) "广州节点 · 已连接" else "未配对")
        StatusRow4("上传", "实时上传中")
    }
}

@Composable
private fun StatusRow4(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 34.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            fontSize = 15.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            fontSize = 14.sp,
            color = Ui4.muted,
        )
    }
}

private fun formatHm4(millis: Long): String =
    TimeFormatter4.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

private fun formatMdHm4(millis: Long): String =
    TimeDateFormatter4.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

private fun isSameDayLocal4(a: Long, b: Long): Boolean {
    val da = Calendar.getInstance().apply { timeInMillis = a }
    val db = Calendar.getInstance().apply { timeInMillis = b }
    // Day of year repeats every year, so the year must match too. Both fields come from the
    // device's default time zone.
    return da.get(Calendar.YEAR) == db.get(Calendar.YEAR) &&
        da.get(Calendar.DAY_OF_YEAR) == db.get(Calendar.DAY_OF_YEAR)
}

private fun inRange4(
    session: TranscriptCacheEntity,
    query: String,
    dateFrom: String,
    dateTo: String,
    context: Context,
): Boolean {
    val q = query.trim()
    // Sessions without a saved title are matched against their formatted start time instead.
    val title = PlaybackPrefs.sessionTitle(context, session.sessionId)
        ?: TranscriptFormat.formatSessionTime(session.sessionStartedAtUtcMs)
    // A blank or whitespace-only query matches every session.
    if (q.isNotEmpty() && !title.contains(q, ignoreCase = true)) return false
    // LocalDate.toString gives zero-padded yyyy-MM-dd for four-digit years, so plain string
    // comparison orders dates correctly. dateFrom and dateTo must use the same form, and both
    // bounds are inclusive.
    val date = Instant.ofEpochMilli(session.sessionStartedAtUtcMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    if (dateFrom.isNotBlank() && date < dateFrom) return false
    if (dateTo.isNotBlank() && date > dateTo) return false
    return true
}

private fun inLocalRange4(millis: Long, dateFrom: String, dateTo: String): Boolean {
    // With no bounds set, every timestamp passes and no formatting is done.
    if (dateFrom.isBlank() && dateTo.isBlank()) return true
    // Uses the same yyyy-MM-dd form as the bounds, so string comparison orders by date.
    val date = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
    if (dateFrom.isNotBlank() && date < dateFrom) return false
    if (dateTo.isNotBlank() && date > dateTo) return false
    return true
}
