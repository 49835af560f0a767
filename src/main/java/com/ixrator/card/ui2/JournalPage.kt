/*
 * Shows the AI-generated journal entries as a scrollable card list, with a detail modal and a
 * header button that asks the controller to generate a new entry. While the page is composed it
 * reloads all AI contents from TranscriptController every 30 seconds. On each recomposition it
 * keeps only JOURNAL items from the shared state and orders them newest first. Two remembered
 * flags drive the rest: generating disables the header button during a generation run, and viewing
 * holds the entry whose modal is open. Toasts from generation render through the ToastHost at the
 * bottom of the page.
 */
package com.ixrator.card.ui2

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * UI2 日记板块：按时间倒序列出所有 type=JOURNAL 的 AI 内容。
 * 每条显示日期 + 标题 + 正文摘要，点击展开详情。
 */
@Composable
fun JournalPage(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The delegate reads the controller's State, so any new load recomposes the page. remember
    // only keeps the same State object across recompositions.
    val allState by remember { TranscriptController.allAiContentsState }
    val generating = remember { mutableStateOf(false) }
    val viewing = remember { mutableStateOf<ContentItemDto?>(null) }

    // 进页面先拉一次，之后每 30 秒刷新
    LaunchedEffect(Unit) {
        while (true) {
            TranscriptController.loadAllAiContents(context)
            delay(30_000L)
        }
    }

    // A null state or null item list falls through to the empty message. createdAt strings are
    // compared as text, which for ISO timestamps sharing one offset puts the latest first.
    val journals = (allState?.items ?: emptyList())
        .filter { it.type == "JOURNAL" }
        .sortedByDescending { it.createdAt }

    Box(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 40.dp),
        ) {
            item {
                JournalPageHeader(
                    onBack = onBack,
                    onGenerate = {
                        scope.launch {
                            // The flag is set before the suspending call so the header button is
                            // disabled at once.
                            generating.value = true
                            Ui2Toast.show("正在生成日记…")
                            val ok = TranscriptController.generateJournal(context)
                            generating.value = false
                            // Reloading right after generation shows the new entry without waiting
                            // up to 30 seconds for the next poll.
                            TranscriptController.loadAllAiContents(context)
                            Ui2Toast.show(if (ok) "日记已生成" else "生成失败")
                        }
                    },
                    generating = generating.value,
                )
            }
            if (journals.isEmpty()) {
                item {
                    Text("还没有日记", color = Ui2.muted, fontSize = 13.sp)
                }
            } else {
                // Keys come from item ids, so cards keep their identity when a refresh reorders
                // the list. Ids must be unique here because LazyColumn rejects duplicate keys.
                items(
                    journals,
                    key = { "j:" + it.id },
                ) { item ->
                    JournalCard(
                        item = item,
                        onClick = { viewing.value = item },
                    )
                }
            }
        }
        // Drawn after the list inside the Box, so the modal sits above the cards. Dismissing
        // clears viewing, which removes it.
        viewing.value?.let { cur ->
            JournalDetailModal(
                item = cur,
                onDismiss = { viewing.value = null },
            )
        }
        // Placed last so toasts stay visible even over an open modal.
        ToastHost(Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun JournalCard(
    item: ContentItemDto,
    onClick: () -> Unit,
) {
    // dto can be null, and every field read below is null-safe.
    val dto = item.toJournalDto()
    Ui2Card(padding = 0.dp) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 顶条：时间
            Text(
                text = formatJournalDate(item.createdAt),
                color = Ui2.muted,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = item.title.ifBlank { "日记" },
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            // 摘要：优先用 journal 字段，否则用 body
            val preview = dto?.journal?.takeIf { it.isNotBlank() } ?: (item.body ?: "")
            Text(
                text = preview,
                color = Ui2.muted,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun JournalDetailModal(
    item: ContentItemDto,
    onDismiss: () -> Unit,
) {
    val dto = item.toJournalDto()
    // Blank mood becomes null, so the mood line is skipped rather than shown empty.
    val mood = dto?.moodSummary?.takeIf { it.isNotBlank() }
    val highlights = dto?.highlights ?: emptyList()
    Ui2Modal(
        onDismiss = onDismiss,
        title = item.title.ifBlank { "日记" },
        footer = {
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("关闭") }
        },
    ) {
        // Scrolls on its own so long entries and many highlights fit inside the modal.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = formatJournalDate(item.createdAt),
                color = Ui2.muted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                // Falls back to the raw body as the card's preview does.
                text = dto?.journal?.takeIf { it.isNotBlank() } ?: item.body?.takeIf { it.isNotBlank() } ?: "（日记内容为空）",
                color = Ui2.text,
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
            if (mood != null) {
                Spacer(Modifier.height(10.dp))
                Text("心情：$mood", color = Ui2.accent, fontSize = 13.sp)
            }
            if (highlights.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text("亮点", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // One bullet line per highlight, in list order.
                highlights.forEach { h ->
                    Text(
                        text = "· $h",
                        modifier = Modifier.padding(top = 2.dp),
                        color = Ui2.muted,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
            }
        }
    }
}

/** createdAt 形如 "2026-06-06T19:00:00+08:00"，显示成"今天 19:00" / "昨天 19:00" / "6月5日 19:00"；解析失败时取前 16 个字符 */
private fun formatJournalDate(iso: String): String {
    return try {
        // Parsing needs an explicit offset. Strings without one throw and take the fallback below.
        val t = java.time.OffsetDateTime.parse(iso)
        // today uses the system default zone, the same zone the timestamp is converted to, so the
        // day labels compare like with like.
        val today = java.time.LocalDate.now()
        // The instant is shifted to the device zone. For example, T19:05:00+08:00 on a device at
        // UTC+0 displays as 11:05.
        val local = t.atZoneSameInstant(java.time.ZoneId.systemDefault())
        val date = local.toLocalDate()
        val label = when {
            date == today -> "今天"
            date == today.minusDays(1) -> "昨天"
            else -> "${date.monthValue}月${date.dayOfMonth}日"
        }
        // Pads to two digits, e.g. hour 7 becomes "07" and minute 5 becomes "05".
        val hh = if (local.hour < 10) "0${local.hour}" else "${local.hour}"
        val mm = if (local.minute < 10) "0${local.minute}" else "${local.minute}"
        "$label $hh:$mm"
    } catch (_: Exception) {
        // For an ISO-like string this keeps the date plus hours and minutes. A shorter string is
        // returned whole.
        iso.take(16)
    }
}

/* 顶栏：返回、生成今天的日记，与标题 */
@Composable
private fun JournalPageHeader(onBack: () -> Unit, onGenerate: () -> Unit, generating: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("‹ 返回", color = Ui2.accent) }
        // The weighted spacer takes the leftover width, pushing the generate button to the row's
        // end.
        Spacer(Modifier.weight(1f))
        // Disabled while generating, so repeated taps cannot launch overlapping generations.
        TextButton(onClick = onGenerate, enabled = !generating) {
            Text(if (generating) "生成中…" else "生成今天的日记", color = if (generating) Ui2.muted else Ui2.accent)
        }
    }
    Text("日记", fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 10.dp))
}
