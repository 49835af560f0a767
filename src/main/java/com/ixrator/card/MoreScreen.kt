/*
 * Builds the "More" tab: a scrollable column of feature rows, an about card with a collapsible
 * update-notes section, and a dialog of confirmed organized items. MoreScreen takes two shared
 * state holders from TranscriptController and asks the controller to fill them once when it enters
 * composition. The row summaries come from the loaded content items through small counting
 * helpers. OrganizedDialog and organizedCountText filter those same items with the same rule.
 * Timestamps are parsed as ISO offset date-times and shifted to the device's default zone, and any
 * parse failure is swallowed.
 */
package com.ixrator.card

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.TranscriptController
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

@Composable
fun MoreScreen(
    onOpenJournal: () -> Unit,
    onOpenSpeakers: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSession: (String) -> Unit
) {
    val context = LocalContext.current
    // Only the holder reference is remembered. Its value is read at each use below, so data
    // written by the loads in the effect shows up without re-fetching the holder.
    val allAiContents = remember { TranscriptController.allAiContentsState }
    val speakers = remember { TranscriptController.speakersState }

    var showOrganized by remember { mutableStateOf(false) }
    var showUpdate by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once each time MoreScreen enters composition, not on every
    // recomposition. Leaving the screen and coming back loads both again.
    LaunchedEffect(Unit) {
        TranscriptController.loadAllAiContents(context)
        TranscriptController.refreshSpeakers(context)
    }

    // The dialog exists only while the flag is true. Null content becomes an empty list, so the
    // dialog shows its empty-state message instead of failing.
    if (showOrganized) {
        OrganizedDialog(
            items = allAiContents.value?.items ?: emptyList(),
            onDismiss = { showOrganized = false },
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Spacer(Modifier.height(16.dp))
        Text("更多", fontSize = 22.sp, fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(12.dp))
        Text("功能", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Card(Modifier.fillMaxWidth()) {
            // Before the load finishes, or if it yields null, the items fall back to an empty list
            // and the row reads as zero for today.
            MoreRow("📔", "日记", journalCountText(allAiContents.value?.items ?: emptyList()),
                onClick = onOpenJournal)
            MoreRow(
                "✅",
                "待办 · 日程 · 想法",
                organizedCountText(allAiContents.value?.items ?: emptyList()),
                onClick = { showOrganized = true },
            )
            // Either a null holder value or null profiles shows 0 people.
            MoreRow(
                "👥",
                "发言人档案",
                "${speakers.value?.profiles?.size ?: 0} 人",
                onClick = onOpenSpeakers,
            )
            // An empty value string makes MoreRow skip the value text entirely.
            MoreRow("⚙️", "设置", "", onClick = onOpenSettings)
        }

        Spacer(Modifier.height(16.dp))
        Text("关于", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Card(Modifier.fillMaxWidth()) {
            // No onClick is passed, so this row is not clickable and shows no chevron.
            MoreRow("ℹ️", "版本", "0.11.4")
            // The trailing lambda is onClick. Toggling the flag swaps this row's hint text and
            // adds or removes UpdateText inside the same card.
            MoreRow("🆕", "更新说明", if (showUpdate) "点击收起" else "点击展开") {
                showUpdate = !showUpdate
            }
            if (showUpdate) {
                UpdateText()
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "更多功能（聊天助手等）将在后续版本加入。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Renders an icon, a label and an optional value. Whether onClick is null decides both
 * clickability and the trailing chevron.
 */
@Composable
private fun MoreRow(icon: String, label: String, value: String, onClick: (() -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 16.sp)
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets the label take the leftover width, pushing the value and chevron to the
        // right edge.
        Text(label, fontSize = 15.sp, modifier = Modifier.weight(1f))
        if (value.isNotBlank()) {
            Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        if (onClick != null) {
            Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 17.sp)
        }
    }
}

/**
 * Shows the title and lines of UpdateContent, then its acceptance title and lines. Each list entry
 * is its own Text, and each heading gets a full-width colon appended.
 */
@Composable
fun UpdateText() {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        Text(
            "${UpdateContent.title}：",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        UpdateContent.updates.forEach {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 19.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "${UpdateContent.acceptanceTitle}：",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        UpdateContent.acceptance.forEach {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 19.sp,
            )
        }
    }
}

@Composable
private fun OrganizedDialog(
    items: List<com.ixrator.card.transcript.ContentItemDto>,
    onDismiss: () -> Unit,
) {
    // Uses the same condition as organizedCountText, so the count on the row equals the number of
    // cards shown here. Items in other states or of other types are dropped.
    val visible = items.filter {
        it.state == "CONFIRMED" &&
            (it.type == "TASK" || it.type == "EVENT" || it.type == "IDEA")
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("已确认的待办 · 日程 · 想法") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (visible.isEmpty()) {
                    Text(
                        "还没有确认的待办 / 日程 / 想法。在录音详情的「AI 整理」里点“确认”后，会出现在这里。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                } else {
                    visible.forEach { item ->
                        Card(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                            ),
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                // A null createdAt skips the date line, leaving only the type.
                                Text(item.type.orEmpty(), fontSize = 13.sp)
                                item.createdAt?.let {
                                    Text(
                                        formatContentCreatedAt(it),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

private fun journalCountText(items: List<com.ixrator.card.transcript.ContentItemDto>): String {
    // Counts only JOURNAL items whose timestamp falls on today's local date. For example, two of
    // today's journals plus one from yesterday gives "今天 2 篇". Both branches below produce the
    // same format, so zero simply prints 0.
    val today = items.count {
        it.type == "JOURNAL" && isToday(it.createdAt)
    }
    return if (today > 0) "今天 $today 篇" else "今天 0 篇"
}

private fun organizedCountText(items: List<com.ixrator.card.transcript.ContentItemDto>): String {
    // Five items, of which three are CONFIRMED TASK, EVENT or IDEA, give "3 项". An empty list
    // gives "0 项".
    val count = items.count {
        it.state == "CONFIRMED" &&
            (it.type == "TASK" || it.type == "EVENT" || it.type == "IDEA")
    }
    return if (count > 0) "$count 项" else "0 项"
}

/**
 * Null, blank or unparsable input counts as not today. A string without an offset fails
 * OffsetDateTime.parse and lands in the catch.
 */
private fun isToday(iso: String?): Boolean {
    if (iso.isNullOrBlank()) return false
    return try {
        val d = OffsetDateTime.parse(iso)
        // The comparison uses the device's zone. For example, 23:30 at offset +00:00, viewed at
        // +08:00, becomes 07:30 on the next local day, so it counts toward that day.
        val local = d.atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
        local == LocalDate.now()
    } catch (_: Exception) {
        false
    }
}

/** Formats an ISO offset timestamp as "M月d日 HH:mm" in local time; falls back to its first 16 characters. */
internal fun formatContentCreatedAt(iso: String): String {
    return try {
        val dt = OffsetDateTime.parse(iso)
        // Month and day are not padded, but hour and minute below are padded to two digits. For
        // example, hour 9 and minute 5 render as "09:05".
        val local = dt.atZoneSameInstant(ZoneId.systemDefault())
        "${local.monthValue}月${local.dayOfMonth}日 " +
            "${if (local.hour < 10) "0" + local.hour else local.hour}:" +
            "${if (local.minute < 10) "0" + local.minute else local.minute}"
    } catch (_: Exception) {
        // take(16) on a shorter string returns it whole, so malformed short input is shown
        // unchanged.
        iso.take(16)
    }
}
