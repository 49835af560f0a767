/*
 * Builds the "more" tab: a lazy list of navigation rows for journal, speakers and settings, an
 * about section with a collapsible update-notes card, and a dialog listing confirmed tasks, events
 * and ideas. MorePage starts both TranscriptController loads once on entry and derives its row
 * captions from the controller's content and speaker states through the private count helpers. Two
 * local flags drive the UI: one opens OrganizedDialogV2 and the other inserts the notes card.
 * Timestamps are ISO strings with an offset, converted to the device zone by isTodayV2 and
 * formatContentCreatedAt, which fall back instead of throwing on bad input.
 */
package com.ixrator.card.ui2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.TranscriptController
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

@Composable
fun MorePage(
    onOpenJournal: () -> Unit,
    onOpenSpeakers: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // remember only keeps the same state reference across recompositions; the counts below read
    // its value again on every composition, and a null value counts as an empty list.
    val allState = remember { TranscriptController.allAiContentsState }
    val speakersState = remember { TranscriptController.speakersState }
    // Both flags live in this composition and reset to false when MorePage leaves it.
    var showOrganized by remember { mutableStateOf(false) }
    var showUpdate by remember { mutableStateOf(false) }

    // With the Unit key this runs once when the page enters composition, not on recomposition; the
    // two loads run one after the other in the same coroutine.
    LaunchedEffect(Unit) {
        TranscriptController.loadAllAiContents(context)
        TranscriptController.refreshSpeakers(context)
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 120.dp),
    ) {
        item { Spacer(Modifier.height(4.dp)) }
        item {
            GroupTitle("功能")
            Ui2Card(padding = 0.dp) {
                Ui2Row(minHeight = 52.dp, divider = true, onClick = onOpenJournal) {
                    IconBox("📔")
                    Spacer(Modifier.width(10.dp))
                    Text("日记", modifier = Modifier.weight(1f), fontSize = 15.sp)
                    // Counts only journal entries created today in the device's time zone.
                    Text(
                        text = journalCountText(allState.value?.items.orEmpty()),
                        color = Ui2.muted,
                        fontSize = 13.sp,
                    )
                    Text("›", color = Ui2.muted, fontSize = 17.sp, modifier = Modifier.padding(start = 6.dp))
                }
                // 待办 / 日程 / 想法（聚合）
                Ui2Row(minHeight = 52.dp, divider = true, onClick = { showOrganized = true }) {
                    IconBox("✅")
                    Spacer(Modifier.width(10.dp))
                    Text("待办 · 日程 · 想法", modifier = Modifier.weight(1f), fontSize = 15.sp)
                    // Uses the same filter as OrganizedDialogV2, so this caption and the dialog's
                    // list show the same number.
                    Text(text = organizedCountText(allState.value?.items.orEmpty()), color = Ui2.muted, fontSize = 13.sp)
                    Text("›", color = Ui2.muted, fontSize = 17.sp, modifier = Modifier.padding(start = 6.dp))
                }
                // 发言人档案
                Ui2Row(minHeight = 52.dp, divider = true, onClick = onOpenSpeakers) {
                    IconBox("👥")
                    Spacer(Modifier.width(10.dp))
                    Text("发言人档案", modifier = Modifier.weight(1f), fontSize = 15.sp)
                    // A missing state or a null profile list shows as "0 人".
                    val n = speakersState.value?.profiles?.size ?: 0
                    Text("$n 人", color = Ui2.muted, fontSize = 13.sp)
                    Text("›", color = Ui2.muted, fontSize = 17.sp, modifier = Modifier.padding(start = 6.dp))
                }
                // 设置
                Ui2Row(minHeight = 52.dp, onClick = onOpenSettings) {
                    IconBox("⚙️")
                    Spacer(Modifier.width(10.dp))
                    Text("设置", modifier = Modifier.weight(1f), fontSize = 15.sp)
                    Text("录音 / 版本 / 同步", color = Ui2.muted, fontSize = 13.sp)
                    Text("›", color = Ui2.muted, fontSize = 17.sp, modifier = Modifier.padding(start = 6.dp))
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        item {
            GroupTitle("关于")
            Ui2Card(padding = 0.dp) {
                Ui2Row(minHeight = 52.dp) {
                    IconBox("ℹ️")
                    Spacer(Modifier.width(10.dp))
                    Text("版本", modifier = Modifier.weight(1f), fontSize = 15.sp)
                    Text("v1.5", color = Ui2.muted, fontSize = 13.sp)
                }
                // Toggles the notes card below; the caption on this row follows the same flag.
                Ui2Row(minHeight = 52.dp, onClick = { showUpdate = !showUpdate }) {
                    IconBox("🆕")
                    Spacer(Modifier.width(10.dp))
                    Text("更新说明", modifier = Modifier.weight(1f), fontSize = 15.sp)
                    Text(if (showUpdate) "点击收起" else "点击展开", color = Ui2.muted, fontSize = 13.sp)
                    Text("›", color = Ui2.muted, fontSize = 17.sp, modifier = Modifier.padding(start = 6.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // The card is added as an extra lazy item only while the flag is on, so collapsing removes
        // it from the list.
        if (showUpdate) {
            item {
                Ui2Card(padding = 14.dp) {
                    Text(text = "App v1.5（4月28日更新）", color = Ui2.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Text(text = "近期更新：", color = Ui2.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "1. 本次更新主要仍是对UI布局进行优化\n" +
                            "2. 顶部显示「多人发言」，列表显示「说话人1/说话人2」等\n" +
                            "3. AI程序可以分析出对话大致时间和内容\n" +
                            "4. 结构化展示待办/日程/想法/记忆点（需要你确认后生效）\n" +
                            "5. 用户切换前后台时会加上正在生成分析\n" +
                            "6. 主页中增加搜索摘要，依托AI，直接分析整体数据库内容\n" +
                            "7. 取消点击摘要会出现摘要跳转历史记录\n" +
                            "8. 点击卡片内不再跳转到详情",
                        color = Ui2.accent,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }

        item { Spacer(Modifier.height(16.dp)) }
    }

    // The dialog is composed outside the LazyColumn and gets the current items each time the page
    // recomposes.
    if (showOrganized) {
        val items = allState.value?.items.orEmpty()
        OrganizedDialogV2(items = items, onDismiss = { showOrganized = false })
    }
}

@Composable
private fun OrganizedDialogV2(items: List<ContentItemDto>, onDismiss: () -> Unit) {
    // Keeps only CONFIRMED items of the three types; any other state or type is hidden, and the
    // filter must match organizedCountText.
    val shown = items.filter { it.state == "CONFIRMED" && (it.type == "TASK" || it.type == "EVENT" || it.type == "IDEA") }
    Ui2Modal(
        onDismiss = onDismiss,
        title = "待办 · 日程 · 想法",
        footer = {
            // 简单底部按钮
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("关闭") }
        },
    ) {
        // An empty result shows a hint explaining how items get confirmed, not an empty list.
        if (shown.isEmpty()) {
            Text(
                "还没有确认的待办 / 日程 / 想法。"
                    + "在录音详情的「AI 整理」里点“确认”后，会出现在这里。",
                color = Ui2.muted,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        } else {
            // The content scrolls on its own, so a long list stays inside the modal.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                shown.forEach {
                    Ui2Card(padding = 10.dp) {
                        Text(
                            "${AiLabelsV2.type(it.type)} · ${it.title}",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Text(
                            "来自 ${formatContentCreatedAt(it.createdAt)}",
                            color = Ui2.muted,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }
}

private fun journalCountText(items: List<ContentItemDto>): String {
    // For example, three JOURNAL items where two were created today give "今天 2 篇"; items with
    // unparsable dates are not counted.
    val today = items.count { it.type == "JOURNAL" && isTodayV2(it.createdAt) }
    return if (today > 0) "今天 $today 篇" else "今天 0 篇"
}

private fun organizedCountText(items: List<ContentItemDto>): String {
    // Counts the same confirmed TASK, EVENT and IDEA items that the dialog lists.
    val n = items.count {
        it.state == "CONFIRMED" && (it.type == "TASK" || it.type == "EVENT" || it.type == "IDEA")
    }
    return if (n > 0) "$n 项" else "0 项"
}

private fun isTodayV2(iso: String?): Boolean {
    // Null or blank timestamps count as not today.
    if (iso.isNullOrBlank()) return false
    return try {
        // The string must carry an offset; a value without one fails to parse and falls into the
        // catch. An instant at 23:30 with offset +00:00 is 07:30 the next day in a +08:00 zone, so
        // it is compared by that later local date.
        val dt = OffsetDateTime.parse(iso)
        dt.atZoneSameInstant(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()
    } catch (_: Exception) { false }
}

/**
 * Gives month and day without padding and hour and minute padded to two digits, so hour 9 and
 * minute 5 become "09:05".
 */
private fun formatContentCreatedAt(iso: String): String {
    return try {
        val dt = OffsetDateTime.parse(iso)
        val local: ZonedDateTime = dt.atZoneSameInstant(ZoneId.systemDefault())
        "${local.monthValue}月${local.dayOfMonth}日 ${if (local.hour < 10) "0${local.hour}" else "${local.hour}"}:${if (local.minute < 10) "0${local.minute}" else "${local.minute}"}"
    } catch (_: Exception) { iso.take(16) }
}
