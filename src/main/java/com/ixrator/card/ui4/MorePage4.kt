package com.ixrator.card.ui4

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.TranscriptController

import kotlinx.coroutines.delay

@Composable
fun MorePage4(
    onOpenJournal: () -> Unit,
    onOpenSpeakers: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val allState by remember { TranscriptController.allAiContentsState }
    val speakersState by remember { TranscriptController.speakersState }
    var showOrganized by remember { mutableStateOf(false) }
    var updateExpanded by remember { mutableStateOf(false) }

    // 滑动返回：弹窗 / 详情优先逐级关闭
    BackHandler(enabled = showOrganized || updateExpanded) {
        when {
            showOrganized -> showOrganized = false
            updateExpanded -> updateExpanded = false
        }
    }

    // Keyed on Unit, so the loop starts once and reloads contents and speakers every 30 seconds
    // until the page leaves composition, which cancels it.
    LaunchedEffect(Unit) {
        while (true) {
            TranscriptController.loadAllAiContents(context)
            TranscriptController.refreshSpeakers(context)
            delay(30_000)
        }
    }

    androidx.compose.foundation.lazy.LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(start = 12.dp, top = 42.dp, end = 12.dp, bottom = 120.dp)) {
        item { MorePageHeader() }
        item { MorePage4Section1(onOpenJournal, onOpenSpeakers, onOpenSettings, allState, speakersState) { showOrganized = true } }
        item { MorePage4Section2(updateExpanded) { updateExpanded = it } }
        item { MorePage4Section3(updateExpanded) { updateExpanded = it } }
        item { MorePageFooter() }
    }

    if (showOrganized) {
        // A null state shows the empty-list message rather than nothing.
        OrganizedDialog4(allState?.items ?: emptyList()) { showOrganized = false }
    }
}

@Composable
private fun OrganizedDialog4(items: List<ContentItemDto>, onDismiss: () -> Unit) {
    // Must use the same filter as organizedCountText4, or the count shown on the page won't match
    // this list.
    val shown = items.filter { it.state == "CONFIRMED" && it.type in listOf("TASK", "EVENT", "IDEA") }
    Ui4Modal(onDismiss, "待办 · 日程 · 想法", { Ui4ModalButton("关闭", primary = true, onClick = onDismiss) }) {
        if (shown.isEmpty()) {
            Text("还没有确认的待办 / 日程 / 想法。在录音详情的「AI 整理」里点“确认”后，会出现在这里。", color = Ui4.muted, fontSize = 13.sp, lineHeight = 20.sp)
        } else {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                shown.forEach { c ->
                    Ui4Card(padding = 10.dp) { OrganizedItemContent(c) }
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }
}

internal fun journalCountText4(items: List<ContentItemDto>): String {
    val n = items.count { it.type == "JOURNAL" && isToday4(it.createdAt) }
    return if (n > 0) "今天 $n 篇" else "今天 0 篇"
}

internal fun organizedCountText4(items: List<ContentItemDto>): String {
    val n = items.count { it.state == "CONFIRMED" && it.type in listOf("TASK", "EVENT", "IDEA") }
    return if (n > 0) "$n 项" else "0 项"
}

/**
 * Null, blank or unparseable input counts as not today; the date is taken in the device's current
 * zone.
 */
private fun isToday4(iso: String?): Boolean {
    if (iso.isNullOrBlank()) return false
    return try {
        val d = java.time.OffsetDateTime.parse(iso).atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDate()
        d == java.time.LocalDate.now()
    } catch (_: Exception) { false }
}

/**
 * Hours and minutes are padded to two digits, so 9:05 shows as "09:05". If parsing fails, the
 * first 16 characters of the raw string are shown instead.
 */
internal fun formatContentCreatedAt4(iso: String): String = try {
    val d = java.time.OffsetDateTime.parse(iso).atZoneSameInstant(java.time.ZoneId.systemDefault())
    "${d.monthValue}月${d.dayOfMonth}日 ${if (d.hour < 10) "0" + d.hour else "${d.hour}"}:${if (d.minute < 10) "0" + d.minute else "${d.minute}"}"
} catch (_: Exception) { iso.take(16) }
