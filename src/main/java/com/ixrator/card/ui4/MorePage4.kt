/*
 * Builds the "more" tab as one lazy column holding a features card with live counts, an about
 * card, a foldable update-notes block and, on demand, a modal listing confirmed TASK, EVENT and
 * IDEA items. The data comes from two TranscriptController states read through property
 * delegation, and a loop reloads both every 30 seconds while the page is composed. Two local flags
 * tie the parts together: the features row sets showOrganized, while the about row and the fold
 * both flip updateExpanded. The back handler clears those flags one at a time, and the helpers
 * below turn ISO offset timestamps into counts and labels in the system time zone.
 */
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.text.font.FontWeight
import com.ixrator.card.ui2.GroupTitle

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
    // Read here during composition because the LaunchedEffect loop below needs a Context.
    val context = LocalContext.current
    // The delegate calls the state's getValue on each read, so later reads see new values the
    // controller publishes.
    val allState by remember { TranscriptController.allAiContentsState }
    val speakersState by remember { TranscriptController.speakersState }
    // Plain remember keeps both flags only while this composable stays in composition; they start
    // false again after recreation.
    var showOrganized by remember { mutableStateOf(false) }
    var updateExpanded by remember { mutableStateOf(false) }

    // 滑动返回：弹窗 / 详情优先逐级关闭
    BackHandler(enabled = showOrganized || updateExpanded) {
        when {
            showOrganized -> showOrganized = false
            updateExpanded -> updateExpanded = false
        }
    }

    // Keyed on Unit, the loop starts once per entry into composition and is cancelled on exit,
    // which stops it at delay. The first load runs at once, the two calls run one after the other,
    // and then it waits 30 seconds.
    LaunchedEffect(Unit) {
        while (true) {
            TranscriptController.loadAllAiContents(context)
            TranscriptController.refreshSpeakers(context)
            delay(30_000)
        }
    }

    androidx.compose.foundation.lazy.LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(start = 12.dp, top = 42.dp, end = 12.dp, bottom = 120.dp)) {
        item { MorePageHeader() }
        // The trailing lambda is onOpenOrganized; it only raises the flag that shows the dialog at
        // the bottom of this function.
        item { MorePage4FeaturesSection(onOpenJournal, onOpenSpeakers, onOpenSettings, allState, speakersState) { showOrganized = true } }
        // The section and the fold get the same flag and setter, so a tap on either one updates
        // both.
        item { MorePage4AboutSection(updateExpanded) { updateExpanded = it } }
        item { MorePage4UpdateFold(updateExpanded) { updateExpanded = it } }
        item { MorePageFooter() }
    }

    if (showOrganized) {
        // A null state becomes an empty list, so the dialog shows its hint text instead of
        // failing.
        OrganizedDialog4(allState?.items ?: emptyList()) { showOrganized = false }
    }
}

@Composable
private fun OrganizedDialog4(items: List<ContentItemDto>, onDismiss: () -> Unit) {
    // Same predicate as organizedCountText4, so the number on the row equals the number of cards
    // shown here.
    val shown = items.filter { it.state == "CONFIRMED" && it.type in listOf("TASK", "EVENT", "IDEA") }
    Ui4Modal(onDismiss, "待办 · 日程 · 想法", { Ui4ModalButton("关闭", primary = true, onClick = onDismiss) }) {
        if (shown.isEmpty()) {
            Text("还没有确认的待办 / 日程 / 想法。在录音详情的「AI 整理」里点“确认”后，会出现在这里。", color = Ui4.muted, fontSize = 13.sp, lineHeight = 20.sp)
        } else {
            // The list scrolls inside the modal, so a long list is not clipped.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                shown.forEach { c ->
                    Ui4Card(padding = 10.dp) { OrganizedItemContent(c) }
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }
}

/**
 * Counts only JOURNAL items whose createdAt falls on today's local date; for example, three such
 * items give "今天 3 篇" and none give "今天 0 篇".
 */
internal fun journalCountText4(items: List<ContentItemDto>): String {
    val n = items.count { it.type == "JOURNAL" && isToday4(it.createdAt) }
    return if (n > 0) "今天 $n 篇" else "今天 0 篇"
}

internal fun organizedCountText4(items: List<ContentItemDto>): String {
    // Matches only exact uppercase strings for both state and type; any other casing is not
    // counted.
    val n = items.count { it.state == "CONFIRMED" && it.type in listOf("TASK", "EVENT", "IDEA") }
    return if (n > 0) "$n 项" else "0 项"
}

/**
 * A null, blank or unparsable timestamp counts as not today. The instant is converted to the
 * system zone before its date is taken, so 23:30 at +00:00 falls on the next day in a +08:00 zone.
 */
private fun isToday4(iso: String?): Boolean {
    if (iso.isNullOrBlank()) return false
    return try {
        val d = java.time.OffsetDateTime.parse(iso).atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDate()
        d == java.time.LocalDate.now()
    } catch (_: Exception) { false }
}

/**
 * Gives "M月D日 HH:mm" with month and day unpadded and hour and minute padded to two digits; for
 * example, 9:05 on day 7 of month 3 gives "3月7日 09:05". A string without an offset fails
 * OffsetDateTime.parse and falls back to its first 16 characters.
 */
internal fun formatContentCreatedAt4(iso: String): String = try {
    val d = java.time.OffsetDateTime.parse(iso).atZoneSameInstant(java.time.ZoneId.systemDefault())
    "${d.monthValue}月${d.dayOfMonth}日 ${if (d.hour < 10) "0" + d.hour else "${d.hour}"}:${if (d.minute < 10) "0" + d.minute else "${d.minute}"}"
} catch (_: Exception) { iso.take(16) }

// 页首、页尾留白
@Composable
private fun MorePageHeader() = Spacer(Modifier.height(4.dp))

@Composable
private fun MorePageFooter() = Spacer(Modifier.height(16.dp))

// ============================================================================
// 更多 Tab
// ============================================================================

@Composable
fun LazyItemScope.MorePage4FeaturesSection(
    onOpenJournal: () -> Unit,
    onOpenSpeakers: () -> Unit,
    onOpenSettings: () -> Unit,
    allState: TranscriptController.AllAiContentsUiState?,
    speakersState: TranscriptController.SpeakersUiState?,
    onOpenOrganized: () -> Unit,
) {
    GroupTitle("功能")
    Ui4Card(padding = 0.dp) {
        Ui4Row(height = 52.dp, hasDivider = true, onClick = onOpenJournal) {
            IconBox("📔"); Spacer(Modifier.width(10.dp))
            Text("日记", fontSize = 15.sp, modifier = Modifier.weight(1f))
            // Recomputed from the delegated state on each recomposition, so the count follows the
            // 30-second reloads.
            Text(journalCountText4(allState?.items ?: emptyList()), color = Ui4.muted, fontSize = 13.sp)
            Text("›", color = Ui4.muted, fontSize = 17.sp, modifier = Modifier.padding(start = 6.dp))
        }
        // This row only tells the caller instead of calling a navigation callback; the caller
        // decides what opening it looks like.
        Ui4Row(height = 52.dp, hasDivider = true, onClick = onOpenOrganized) {
            IconBox("✅"); Spacer(Modifier.width(10.dp))
            Text("待办 · 日程 · 想法", fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(organizedCountText4(allState?.items ?: emptyList()), color = Ui4.muted, fontSize = 13.sp)
            Text("›", color = Ui4.muted, fontSize = 17.sp, modifier = Modifier.padding(start = 6.dp))
        }
        Ui4Row(height = 52.dp, hasDivider = true, onClick = onOpenSpeakers) {
            IconBox("👥"); Spacer(Modifier.width(10.dp))
            Text("发言人档案", fontSize = 15.sp, modifier = Modifier.weight(1f))
            // Shows 0 while speakersState or its profiles is null.
            Text("${speakersState?.profiles?.size ?: 0} 人", color = Ui4.muted, fontSize = 13.sp)
            Text("›", color = Ui4.muted, fontSize = 17.sp, modifier = Modifier.padding(start = 6.dp))
        }
        // The last row passes no hasDivider, unlike the three rows above it.
        Ui4Row(height = 52.dp, onClick = onOpenSettings) {
            IconBox("🔌"); Spacer(Modifier.width(10.dp))
            Text("本地模型设置", fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text("更多 ›", color = Ui4.muted, fontSize = 13.sp)
        }
    }
    Spacer(Modifier.height(16.dp))

}

// "关于"分组：标题 + 卡片（两行，第二行切换更新说明的展开状态）+ 间距 16
@Composable
internal fun LazyItemScope.MorePage4AboutSection(updateExpanded: Boolean, onExpandedChange: (Boolean) -> Unit) {
    // 关于
    GroupTitle("关于")
    Ui4Card(padding = 0.dp) {
        Ui4Row(height = 52.dp) {
            IconBox("ℹ️")
            Spacer(Modifier.width(10.dp))
            Text("版本", fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text("0.11.18", fontSize = 13.sp, color = Ui4.muted)
        }
        // Flips updateExpanded on tap; the hint text below reads the same flag, so it
        // switches between 点击收起 and 点击展开.
        Ui4Row(height = 52.dp, onClick = { onExpandedChange(!updateExpanded) }) {
            IconBox("🆕")
            Spacer(Modifier.width(10.dp))
            Text("更新说明", fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(if (updateExpanded) "点击收起" else "点击展开", fontSize = 13.sp, color = Ui4.muted)
            Text("›", fontSize = 17.sp, color = Ui4.muted, modifier = Modifier.padding(start = 6.dp))
        }
    }
    Spacer(Modifier.height(16.dp))
}

@Composable
internal fun LazyItemScope.MorePage4UpdateFold(updateExpanded: Boolean, onExpandedChange: (Boolean) -> Unit) {
    // The fold gets the shared flag plus a toggle that negates it, so expanding here also changes
    // the about row's hint text.
    Ui4Fold(
        expanded = updateExpanded,
        onToggle = { onExpandedChange(!updateExpanded) },
        icon = "🆕",
        tone = Ui4.gray,
        title = UpdateContentV4.title,
        children = {
            UpdateContentV4.sections.forEach { s -> UpdateSection4(s) }
        },
    )
    Spacer(Modifier.height(12.dp))
}

/** 更新说明的一条：前面加圆点，空行不显示。 */
@Composable
internal fun UpdateSection4(s: String) {
    // Empty strings in sections produce no row and no padding, so blank entries leave no gap.
    if (s.isNotEmpty()) {
        Row(Modifier.padding(bottom = 4.dp)) {
            Text("•", fontSize = 13.sp, modifier = Modifier.padding(end = 6.dp))
            Text(s, fontSize = 13.sp)
        }
    }
}

// 整理结果卡片内容：类型 · 标题，下方显示创建时间
@Composable
internal fun ColumnScope.OrganizedItemContent(item: ContentItemDto) {
    Text("${AiLabels4.type(item.type)} · ${item.title}",
        fontSize = 14.sp, fontWeight = FontWeight.Medium)
    // createdAt is passed to the formatter without a null check, and an unparsable value shows as
    // its first 16 characters.
    Text("来自 ${formatContentCreatedAt4(item.createdAt)}",
        fontSize = 11.sp, color = Ui4.muted, modifier = Modifier.padding(top = 2.dp))
}
