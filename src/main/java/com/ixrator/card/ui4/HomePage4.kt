package com.ixrator.card.ui4

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.LocalRecordingItem
import com.ixrator.card.PlaybackPrefs
import com.ixrator.card.RecordingController
import com.ixrator.card.formatDuration
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptFormat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

private val TimeFormatter4 = DateTimeFormatter.ofPattern("HH:mm")
private val TimeDateFormatter4 = DateTimeFormatter.ofPattern("MM-dd HH:mm")

@Composable
fun HomePage4(
    onOpenSession: (String, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiState by remember { RecordingController.uiStateState }
    val recordings by remember { RecordingController.recordingsState }
    val uploadSummary by remember { RecordingController.uploadSummaryState }
    val sessionsState by remember { TranscriptController.sessionsState }

    val statusDetail = remember { mutableStateOf(false) }
    val pendingLocal = remember { mutableStateOf<LocalRecordingItem?>(null) }
    val search = remember { mutableStateOf("") }
    val datePickerFrom = remember { mutableStateOf("") }
    val datePickerTo = remember { mutableStateOf("") }
    val statusExpanded = remember { mutableStateOf(true) }
    val updateExpanded = remember { mutableStateOf(false) }

    // Back closes the open modal first, before leaving the page.
    BackHandler(enabled = statusDetail.value || pendingLocal.value != null) {
        when {
            // If both modals are open, the pending-local one closes first.
            pendingLocal.value != null -> pendingLocal.value = null
            statusDetail.value -> statusDetail.value = false
        }
    }

    // Initial load, then poll every 30 seconds.
    LaunchedEffect(Unit) {
        // Sessions load once before the loop; each cycle then refreshes the upload summary and
        // recordings, waits 30 s, and refreshes sessions again. The loop stops only when this
        // effect leaves composition.
        TranscriptController.refreshSessions(context)
        while (true) {
            RecordingController.refreshUploadSummary(context)
            RecordingController.refreshRecordings(context)
            delay(30_000)
            TranscriptController.refreshSessions(context)
        }
    }

    val sessions = sessionsState?.sessions.orEmpty()
    val serverStarts = remember(sessions) { sessions.map { it.sessionStartedAtUtcMs }.toSet() }
    // Local recordings without a session that no server session matches within a minute.
    val localOnly = remember(recordings, serverStarts) {
        recordings.filter {
            (it.sessionId.isNullOrBlank()) && serverStarts.all { s -> abs(it.startedAtMillis - s) > 60_000L }
        }
    }

    val todayEpoch = System.currentTimeMillis()
    val todayRec = recordings.filter { isSameDayLocal4(it.startedAtMillis, todayEpoch) }
    val todayCount = todayRec.size
    // Integer division truncates to whole minutes, so 59 999 ms in total shows as 0.
    val todayDuration = (todayRec.sumOf { it.durationMillis } / 60_000L).toInt()
    val pendingUpload = uploadSummary.pending
    // Any state other than "COMPLETED", including "FAILED", counts as pending.
    val pendingTranscript = sessions.count { it.transcriptState != "COMPLETED" }
    val totalPending = pendingUpload + pendingTranscript + localOnly.size

    val serverRows = remember(sessions, recordings, search.value, datePickerFrom.value, datePickerTo.value) {
        sessions.filter {
            inRange4(it, search.value, datePickerFrom.value, datePickerTo.value, context)
        }.sortedByDescending { it.sessionStartedAtUtcMs }.map { s ->
            val title = PlaybackPrefs.sessionTitle(context, s.sessionId)
                ?: TranscriptFormat.formatSessionTime(s.sessionStartedAtUtcMs).ifBlank { s.sessionId.take(8) }
            // The duration comes from the first recording starting within one minute of the
            // session. With no match the subtitle carries no duration.
            val localMatch = recordings.firstOrNull { abs(it.startedAtMillis - s.sessionStartedAtUtcMs) <= 60_000L }
            val duration = localMatch?.let { " · ${formatDuration(it.durationMillis)}" } ?: ""
            val sub = when (s.transcriptState) {
                "PROCESSING" -> "正在转写，请稍候…$duration"
                "COMPLETED" -> "${s.sentenceCount} 句$duration · 已转写"
                "FAILED" -> "转写失败$duration"
                else -> "等待转写$duration"
            }
            // The "srv:" and "loc:" prefixes keep keys from the two lists distinct, because
            // LazyColumn requires unique item keys.
            HomeRow4(
                key = "srv:${s.sessionId}",
                title = title,
                subtitle = sub,
                timeText = formatHm4(s.sessionStartedAtUtcMs),
                transcriptState = s.transcriptState,
                startedAtMillis = s.sessionStartedAtUtcMs,
                onClick = { openServerSession(onOpenSession, s) },
            )
        }
    }

    val localRows = remember(recordings, search.value, datePickerFrom.value, datePickerTo.value) {
        localOnly.filter {
            // Local rows are searched only by their HH:mm text, ignoring case. A blank query
            // matches all of them.
            val q = search.value.trim()
            (q.isEmpty() || formatHm4(it.startedAtMillis).contains(q, true)) &&
                inLocalRange4(it.startedAtMillis, datePickerFrom.value, datePickerTo.value)
        }.sortedByDescending { it.startedAtMillis }.map { item ->
            HomeRow4(
                key = "loc:${item.absolutePath}",
                title = formatMdHm4(item.startedAtMillis),
                subtitle = "0 句 · ${formatDuration(item.durationMillis)} · 未上传",
                timeText = formatHm4(item.startedAtMillis),
                transcriptState = "NO_TRANSCRIPT",
                startedAtMillis = item.startedAtMillis,
                onClick = { openLocalItem(item, pendingLocal) },
            )
        }
    }

    // Each list is sorted separately, so the merged list is sorted again to interleave server and
    // local rows by start time.
    val rows: List<HomeRow4> = (serverRows + localRows).sortedByDescending { it.startedAtMillis }

    // Group rows into today / yesterday / earlier, dropping empty groups.
    val groups = remember(rows) {
        val now = System.currentTimeMillis()
        val byDay = linkedMapOf(
            "今天" to mutableListOf<HomeRow4>(),
            "昨天" to mutableListOf<HomeRow4>(),
            "更早" to mutableListOf<HomeRow4>(),
        )
        rows.forEach { row ->
            val label = when {
                isSameDayLocal4(row.startedAtMillis, now) -> "今天"
                isSameDayLocal4(row.startedAtMillis, now - 86_400_000L) -> "昨天"
                else -> "更早"
            }
            (byDay[label] ?: byDay.getValue("更早")).add(row)
        }
        // linkedMapOf keeps the today, yesterday, earlier order for display. Empty groups are
        // dropped so no heading shows without rows.
        byDay.filterValues { it.isNotEmpty() }.toList()
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 42.dp, end = 12.dp, bottom = 120.dp),
    ) {
        item {
            UpdateBar(
                expanded = updateExpanded.value,
                onToggle = { updateExpanded.value = !updateExpanded.value },
            )
        }

        item { Spacer(Modifier.height(8.dp)) }

        item {
            StatusHero(
                expanded = statusExpanded.value,
                onToggle = { statusExpanded.value = !statusExpanded.value },
                onMetricClick = { statusDetail.value = true },
                todayCount = todayCount,
                todayDuration = todayDuration,
                pendingCount = totalPending,
            )
        }

        item { Spacer(Modifier.height(10.dp)) }

        item {
            PageSearchBar(
                value = search.value,
                onValueChange = { search.value = it },
                from = datePickerFrom.value,
                to = datePickerTo.value,
            )
        }

        item { Spacer(Modifier.height(8.dp)) }

        item {
            if (rows.isEmpty()) {
                EmptyMiniLabel("没有匹配的录音。")
            }
        }

        groups.forEach { (day, dayRows) ->
            item { DayHeading(day) }
            // Keys must be unique across all groups, since they share one LazyColumn.
            items(dayRows, key = { it.key }) { RecordingItem(it) }
        }
    }

    if (statusDetail.value) {
        StatusDetailModal4(
            title = uiState.title,
            detail = uiState.detail,
            pending = totalPending,
            paired = uploadSummary.paired,
            onClose = { statusDetail.value = false },
            onRetry = { retryUploads(scope, statusDetail, context) },
        )
    }

    // Copying to a local lets the compiler treat it as non-null inside the block.
    val pl = pendingLocal.value
    if (pl != null) {
        Ui4Modal(
            onDismiss = { pendingLocal.value = null },
            title = "这段录音还没有上传",
            buttons = {
                Ui4ModalButton(
                    "立即上传并转写",
                    primary = true,
                    danger = false,
                    fullWidth = true,
                    onClick = {
                        pendingLocal.value = null
                        scope.launch { uploadNow(context) }
                    },
                )
                Ui4ModalButton("稍后再说", primary = false, danger = false, fullWidth = false, onClick = { pendingLocal.value = null })
            },
        ) {
            Text(
                "${formatHm4(pl.startedAtMillis)} · ${formatDuration(pl.durationMillis)}。录音是实时上传的；如果它还没出现在服务器，可以现在补传并立即转写。",
                color = Ui4.muted,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * One list entry, from either a server session or a local recording. startedAtMillis drives both
 * the sort order and the day grouping.
 */
data class HomeRow4(
    val key: String,
    val title: String,
    val subtitle: String,
    val timeText: String,
    val transcriptState: String,
    val startedAtMillis: Long,
    val onClick: () -> Unit,
)

/**
 * True when the recording's local calendar date lies within the bounds, both inclusive. Bounds are
 * ISO yyyy-MM-dd. An empty or unparsable bound imposes no limit.
 */
private fun inLocalRange4(epoch: Long, from: String, to: String): Boolean {
    val d = Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).toLocalDate()
    if (from.isNotEmpty()) {
        val s = runCatching { LocalDate.parse(from) }.getOrNull()
        if (s != null && d.isBefore(s)) return false
    }
    if (to.isNotEmpty()) {
        val e = runCatching { LocalDate.parse(to) }.getOrNull()
        if (e != null && d.isAfter(e)) return false
    }
    return true
}

/**
 * Uses the device's default time zone, so the same epoch shows different times on devices set to
 * different zones.
 */
private fun formatHm4(epoch: Long): String =
    Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).toLocalTime().format(TimeFormatter4)

private fun formatMdHm4(epoch: Long): String =
    Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).format(TimeDateFormatter4)
