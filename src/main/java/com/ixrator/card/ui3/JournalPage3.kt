/*
 * Renders a journal screen that keeps polling TranscriptController for every AI content item,
 * filters the controller's shared state down to entries of type JOURNAL and lists them newest
 * first under a header. Tapping a card stores that entry in local state, which opens a detail
 * modal over the list until it is dismissed. The card and the modal both decode an entry with
 * toJournalDto and fall back when the decoded text is missing or blank. Both show timestamps as
 * local-time labels, with the raw string as a fallback.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.toJournalDto

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

import kotlinx.coroutines.delay
import com.ixrator.card.ui4.JournalPage4Header
import com.ixrator.card.ui4.Ui4ToastHost

/**
 * ⭑ 日记 ⭑
 * 每 30 秒刷新一次全部 AI 内容,按创建时间倒序列出 JOURNAL 类型的条目。
 */
@Composable
fun JournalPage3(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The controller's holder is captured once, and the journal list below is rebuilt from its
    // current value on each recomposition.
    val allState = remember { TranscriptController.allAiContentsState }
    // Owned here and lent to the header as a value plus a setter, so the flag lives as long as the
    // page.
    val generating = remember { mutableStateOf(false) }
    // Null means no modal, and any non-null entry opens JournalDetailModal3 for it.
    val viewing = remember { mutableStateOf<ContentItemDto?>(null) }

    // Keyed on Unit, so the loop starts once when the page enters composition and is cancelled
    // when it leaves. The first load runs at once, and each later one waits 30000 ms after the
    // previous call returns.
    LaunchedEffect(Unit) {
        while (true) {
            TranscriptController.loadAllAiContents(context)
            delay(30000)
        }
    }

    // A null state or a null item list yields an empty list, which shows the placeholder.
    // createdAt is a string, so the order is string order, which follows time order only while all
    // timestamps share one format and offset.
    val journals = (allState.value?.items ?: emptyList())
        .filter { it.type == "JOURNAL" }
        .sortedByDescending { it.createdAt }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, top = 42.dp, end = 12.dp, bottom = 40.dp),
        ) {
            // The header is the first lazy item, so it scrolls away with the cards.
            item {
                JournalPage4Header(
                    onBack = onBack,
                    scope = scope,
                    context = context,
                    generating = generating.value,
                    onGeneratingChange = { generating.value = it },
                )
            }
            if (journals.isEmpty()) {
                item {
                    Text(
                        text = "还没有日记。点右上角按钮,为过去三天补写(已有日记会跳过)。",
                        color = Ui3.muted,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
            } else {
                // Keys tie each card to its entry id, so refreshes that insert or reorder entries
                // keep card identity. Ids must be distinct, since LazyColumn requires unique keys.
                items(journals.size, key = { "j:${journals[it].id}" }) { idx ->
                    val item = journals[idx]
                    // The lambda captures this snapshot, so the modal keeps showing it even if a
                    // later refresh replaces the entry.
                    JournalCard3(item = item, onClick = { viewing.value = item })
                }
            }
        }
        // Drawn after the list in the Box, so it sits above the cards.
        viewing.value?.let { item ->
            JournalDetailModal3(item = item, onDismiss = { viewing.value = null })
        }
        Ui4ToastHost(modifier = Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
fun JournalCard3(item: ContentItemDto, onClick: () -> Unit) {
    // May be null, and every field below is read through safe calls.
    val data = item.toJournalDto()
    Ui3Card(padding = 0.dp) {
        Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp)) {
            Text(text = formatJournalDate3(item.createdAt), color = Ui3.muted, fontSize = 11.sp)
            Spacer(Modifier.height(3.dp))
            Text(text = item.title.ifBlank { "日记" }, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            // The preview uses the decoded journal text if it is non-blank, otherwise the raw
            // body, otherwise an empty string.
            Text(
                text = data?.journal?.ifBlank { null } ?: item.body ?: "",
                color = Ui3.muted,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun JournalDetailModal3(item: ContentItemDto, onDismiss: () -> Unit) {
    val data = item.toJournalDto()
    // A blank mood counts as absent, which hides the mood line.
    val mood = data?.moodSummary?.takeIf { it.isNotBlank() }
    val highlights = data?.highlights ?: emptyList()
    Ui3Modal(
        title = item.title.ifBlank { "日记" },
        onDismiss = onDismiss,
        actions = { Ui3ModalButton(label = "关闭", primary = true, onClick = onDismiss) },
    ) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Text(text = formatJournalDate3(item.createdAt), color = Ui3.muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Text(text = data?.journal?.ifBlank { null } ?: "（日记内容为空）",
                color = Ui3.text, fontSize = 14.sp, lineHeight = 22.sp)
            if (mood != null) {
                Spacer(Modifier.height(10.dp))
                Text("心情：$mood", color = Ui3.accent, fontSize = 13.sp)
            }
            if (highlights.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text("亮点", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                highlights.forEach { h ->
                    Text("· $h", color = Ui3.muted, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
    }
}

/**
 * Parses the timestamp with its offset and converts it to the device zone before comparing dates
 * with LocalDate.now(), which uses the same zone. A local time of 9:05 today gives "今天 09:05", and
 * 14:30 on 7 March in another year gives "3月7日 14:30" with no year. Text without an offset fails
 * to parse and falls back to its first 16 characters.
 */
private fun formatJournalDate3(iso: String): String = try {
    val dt = OffsetDateTime.parse(iso)
    // 日期与时刻都按本机时区显示
    val zoned = dt.atZoneSameInstant(ZoneId.systemDefault())
    val ld = zoned.toLocalDate()
    val today = LocalDate.now()
    val datePart = when {
        ld == today -> "今天"
        ld == today.minusDays(1) -> "昨天"
        else -> "${ld.monthValue}月${ld.dayOfMonth}日"
    }
    // Hand-made zero padding, so hour 9 becomes "09" and minute 5 becomes "05".
    val h = if (zoned.hour < 10) "0${zoned.hour}" else "${zoned.hour}"
    val mm = if (zoned.minute < 10) "0${zoned.minute}" else "${zoned.minute}"
    "$datePart $h:$mm"
} catch (_: Exception) {
    iso.take(16)
}
