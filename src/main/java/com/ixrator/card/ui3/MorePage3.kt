/*
 * Builds the "more" screen as a lazy list of a top spacer, a feature entry section, an about
 * section, an update fold and a bottom spacer, plus a dialog that lists confirmed items. While the
 * composable stays in composition, a loop reloads AI contents and speakers through
 * TranscriptController and then waits 30 seconds. The page observes the controller's two state
 * holders and passes them to the feature section. The dialog reads its items from the same
 * AI-contents state. Helper functions count today's journals and confirmed items and format ISO
 * timestamps in the device time zone.
 */
package com.ixrator.card.ui3

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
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
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.delay
import androidx.compose.foundation.lazy.LazyItemScope
import com.ixrator.card.ui4.MorePage4FeaturesSection
import com.ixrator.card.ui4.MorePage4AboutSection
import com.ixrator.card.ui4.MorePage4UpdateFold

/**
 * 更多页 v3。
 *
 * - 入口卡（日记墙 / 整理结果 / 说话人 / 设置）
 * - 两个共用同一展开状态的卡片
 * - 整理结果以弹窗形式展示
 */
@Composable
fun MorePage3(
    onOpenJournal: () -> Unit,
    onOpenSpeakers: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Reading through the delegated state makes the page recompose whenever the controller
    // replaces the value; it can be null, which is why the dialog call below falls back to an
    // empty list.
    val allState by remember { TranscriptController.allAiContentsState }
    val speakersState by remember { TranscriptController.speakersState }

    // Starts false, so the dialog appears only after the feature section's organized entry sets it
    // to true.
    var showOrganized by remember { mutableStateOf(false) }
    var updateExpanded by remember { mutableStateOf(false) }

    // 页面附着期间每 30s 刷新一次 AI 内容和说话人列表
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) keeps one coroutine across recompositions; the loop ends only when
        // that coroutine is cancelled as the page leaves composition. Each round loads contents
        // first, then speakers, then sleeps.
        while (true) {
            TranscriptController.loadAllAiContents(ctx)
            TranscriptController.refreshSpeakers(ctx)
            delay(30_000L)
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 42.dp, end = 12.dp, bottom = 120.dp),
    ) {
        item {
            MorePage3Header()
        }
        item {
            MorePage3FeaturesSection(
                onOpenJournal = onOpenJournal,
                onOpenOrganized = { showOrganized = true },
                onOpenSpeakers = onOpenSpeakers,
                onOpenSettings = onOpenSettings,
                allState = allState,
                speakersState = speakersState,
            )
        }
        item {
            // This item and the next read and write the same updateExpanded, so expanding one also
            // expands the other.
            MorePage3AboutSection(
                expanded = updateExpanded,
                onExpandedChange = { updateExpanded = it },
            )
        }
        item {
            MorePage3UpdateFold(
                expanded = updateExpanded,
                onExpandedChange = { updateExpanded = it },
            )
        }
        item {
            MorePage3Footer()
        }
    }

    // The dialog is composed outside the LazyColumn and gets a null-safe list, so a missing state
    // shows the empty message rather than failing.
    if (showOrganized) {
        OrganizedDialog3(
            items = allState?.items ?: emptyList(),
            onDismiss = { showOrganized = false },
        )
    }
}

// -------------------------------------------------------------------------
// 整理结果弹窗（只列出已确认的 TASK/EVENT/IDEA）
// -------------------------------------------------------------------------

@Composable
private fun OrganizedDialog3(items: List<ContentItemDto>, onDismiss: () -> Unit) {
    // Uses the same condition as organizedCountText3; if one changes without the other, the count
    // on the entry card and the rows in this dialog stop matching. The type and state checks
    // compare exact strings, so they are case-sensitive.
    val confirmed = items.filter {
        it.state == "CONFIRMED" && (it.type == "TASK" || it.type == "EVENT" || it.type == "IDEA")
    }
    Ui3Modal(
        onDismiss = onDismiss,
        title = "待办 · 日程 · 想法",
        footer = { Ui3ModalButton(text = "关闭", primary = true, onClick = onDismiss) },
    ) {
        if (confirmed.isEmpty()) {
            Text(
                "还没有确认的待办 / 日程 / 想法。在录音详情的「AI 整理」里点“确认”后，会出现在这里。",
                color = Ui3.muted, fontSize = 13.sp, lineHeight = 20.sp,
            )
        } else {
            // A plain scrolling Column composes every confirmed card at once, instead of lazily.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                confirmed.forEach { c ->
                    Ui3Card(pad = 10.dp) { OrganizedItemContent(c) }
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }
}

// -------------------------------------------------------------------------
// 计数与时间格式化
// -------------------------------------------------------------------------

internal fun journalCountText3(items: List<ContentItemDto>): String {
    // Only JOURNAL items created on the current local day are counted; both branches give the same
    // format, so 3 matches give "今天 3 篇" and none give "今天 0 篇".
    val n = items.count { it.type == "JOURNAL" && isToday3(it.createdAt) }
    return if (n > 0) "今天 $n 篇" else "今天 0 篇"
}

internal fun organizedCountText3(items: List<ContentItemDto>): String {
    val n = items.count {
        it.state == "CONFIRMED" && (it.type == "TASK" || it.type == "EVENT" || it.type == "IDEA")
    }
    // For example, 2 confirmed TASK/EVENT/IDEA items give "2 项", and an empty list gives "0 项".
    return if (n > 0) "$n 项" else "0 项"
}

private fun isToday3(iso: String?): Boolean {
    // Null or blank timestamps never count as today.
    if (iso.isNullOrBlank()) return false
    return try {
        // The instant is moved into the system zone before taking its date, so it is compared on
        // the same basis as LocalDate.now(). A string without an offset makes parse throw, and the
        // catch below turns that into false.
        val d = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
        d == LocalDate.now()
    } catch (_: Exception) {
        false
    }
}

internal fun formatContentCreatedAt3(iso: String): String {
    return try {
        val z = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        // Hour and minute are zero-padded by hand while month and day are not; hour 9 and minute 5
        // give "09:05".
        val hh = if (z.hour < 10) "0${z.hour}" else "${z.hour}"
        val mm = if (z.minute < 10) "0${z.minute}" else "${z.minute}"
        "${z.monthValue}月${z.dayOfMonth}日 $hh:$mm"
    } catch (_: Exception) {
        // When parsing fails, the raw string is cut to 16 characters, which keeps a plain ISO
        // timestamp up to its minutes.
        iso.take(16)
    }
}

// -------------------------------------------------------------------------
// 分组：页首留白、功能、关于、更新说明、页尾留白（后三者同 MorePage4）
// -------------------------------------------------------------------------

@Composable
private fun MorePage3Header() = Spacer(Modifier.height(4.dp))

/**
 * Forwards positionally to MorePage4FeaturesSection, which takes onOpenOrganized last, so the
 * order of these arguments must follow that signature.
 */
@Composable
private fun LazyItemScope.MorePage3FeaturesSection(
    onOpenJournal: () -> Unit,
    onOpenOrganized: () -> Unit,
    onOpenSpeakers: () -> Unit,
    onOpenSettings: () -> Unit,
    allState: TranscriptController.AllAiContentsUiState?,
    speakersState: TranscriptController.SpeakersUiState?,
) = MorePage4FeaturesSection(onOpenJournal, onOpenSpeakers, onOpenSettings, allState, speakersState, onOpenOrganized)

/**
 * Passes the shared flag through unchanged, so expanding here also expands the update fold.
 */
@Composable
private fun LazyItemScope.MorePage3AboutSection(expanded: Boolean, onExpandedChange: (Boolean) -> Unit) =
    MorePage4AboutSection(expanded, onExpandedChange)

/**
 * Receives the same expanded value and setter as the about section.
 */
@Composable
private fun LazyItemScope.MorePage3UpdateFold(expanded: Boolean, onExpandedChange: (Boolean) -> Unit) =
    MorePage4UpdateFold(expanded, onExpandedChange)

/**
 * This spacer sits above the list's 120dp bottom content padding, so the two add together.
 */
@Composable
private fun MorePage3Footer() = Spacer(Modifier.height(16.dp))
