/*
 * Builds the home screen as one scrolling list of recordings. Server transcript sessions, plus any
 * local recordings that no session matches, become HomeRow4 values; these are filtered by a text
 * query and a date range, sorted newest first, and grouped into today, yesterday and earlier.
 * HomePage4 reads the controllers' shared state and polls it on a 30-second loop. It keeps its own
 * remembered state for the search, the date bounds, the two fold flags and the two modals. Each
 * row carries its own click action: server rows call onOpenSession, while local rows set the
 * pending-local state, which opens a modal to upload, play or delete that audio.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.LocalRecordingItem
import com.ixrator.card.PlaybackPrefs
import com.ixrator.card.RecordingController
import com.ixrator.card.RecordingUiState
import com.ixrator.card.db.TranscriptCacheEntity
import com.ixrator.card.formatDuration
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptFormat
import com.ixrator.card.ui2.GroupTitle
import com.ixrator.card.ui2.TranscriptBadge
import com.ixrator.card.ui3.retryUploadsAndRefresh
import com.ixrator.card.ui3.retryUploadsTranscribeAndRefresh
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared immutable formatter for 24-hour time, giving text such as 14:05. It is used for row times
 * and for the text that local-row search matches against.
 */
private val TimeFormatter4 = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Month and day, then hours and minutes, with no year. It is used as the title of local-only rows.
 */
private val TimeDateFormatter4 = DateTimeFormatter.ofPattern("MM-dd HH:mm")

/**
 * Entry composable for the page. Server rows call onOpenSession with their session id, and this
 * page only ever passes null as the second argument. The modifier is applied to the LazyColumn,
 * which fills the available size.
 */
@Composable
fun HomePage4(
    onOpenSession: (String, Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember caches the controller's State object from the first composition. Reading it through
    // the delegate subscribes this composable, so each controller update recomposes the page.
    val uiState by remember { RecordingController.uiStateState }
    val recordings by remember { RecordingController.recordingsState }
    val uploadSummary by remember { RecordingController.uploadSummaryState }
    val sessionsState by remember { TranscriptController.sessionsState }

    // While true, the status detail modal is shown. It is set by the status strip and cleared by
    // dismiss, by the back handler, or by the upload button in retryUploads.
    val statusDetail = remember { mutableStateOf(false) }
    // A non-null value opens the local-recording modal for that item. Every button in the modal
    // sets it back to null.
    val pendingLocal = remember { mutableStateOf<LocalRecordingItem?>(null) }
    val search = remember { mutableStateOf("") }
    // Date bounds as typed text. inRange4 compares them as strings against an ISO date, while
    // inLocalRange4 parses them and ignores any bound that fails to parse.
    val datePickerFrom = remember { mutableStateOf("") }
    val datePickerTo = remember { mutableStateOf("") }
    // The summary card starts expanded and the update notes start collapsed. Both flags reset when
    // this page leaves composition.
    val statusExpanded = remember { mutableStateOf(true) }
    val updateExpanded = remember { mutableStateOf(false) }

    // Back closes the open modal first, before leaving the page.
    BackHandler(enabled = statusDetail.value || pendingLocal.value != null) {
        // Checks the local modal first, so when both modals are open, one back press closes only
        // the local modal.
        when {
            pendingLocal.value != null -> pendingLocal.value = null
            statusDetail.value -> statusDetail.value = false
        }
    }

    // Initial load, then poll every 30 seconds.
    LaunchedEffect(Unit) {
        // Sessions are refreshed once before the loop and then after each delay, so each 30-second
        // cycle refreshes all three sources. LaunchedEffect cancels this coroutine when the page
        // leaves composition, and delay is where that cancellation takes effect.
        TranscriptController.refreshSessions(context)
        while (true) {
            RecordingController.refreshUploadSummary(context)
            RecordingController.refreshRecordings(context)
            delay(30_000)
            TranscriptController.refreshSessions(context)
        }
    }

    // A null sessions state is treated as an empty list, so every recording with a blank session
    // id then counts as local-only.
    val sessions = sessionsState?.sessions.orEmpty()
    // The set of session start times, recomputed only when the sessions list changes. It is used
    // for the one-minute match in localOnly.
    val serverStarts = remember(sessions) { sessions.map { it.sessionStartedAtUtcMs }.toSet() }
    // Local recordings without a session that no server session matches within a minute.
    val localOnly = remember(recordings, serverStarts) {
        // Example: a recording starting 30,000 ms after a session start is within 60,000 ms, so it
        // is dropped. One that is 90,000 ms away from every session start is kept. With no
        // sessions, all() is true for each recording, so every blank-session recording stays.
        recordings.filter {
            (it.sessionId.isNullOrBlank()) && serverStarts.all { s -> abs(it.startedAtMillis - s) > 60_000L }
        }
    }

    // Read on every recomposition rather than remembered, so the today counts move to a new day on
    // the next recomposition after midnight.
    val nowMillis = System.currentTimeMillis()
    val todayRec = recordings.filter { isSameDayLocal4(it.startedAtMillis, nowMillis) }
    val todayCount = todayRec.size
    // Integer division floors the total. For example, recordings totalling 150,000 ms show as 2
    // minutes.
    val todayDuration = (todayRec.sumOf { it.durationMillis } / 60_000L).toInt()
    val pendingUpload = uploadSummary.pending
    // Any state other than COMPLETED counts, including FAILED, PROCESSING and unknown values.
    val pendingTranscript = sessions.count { it.transcriptState != "COMPLETED" }
    val totalPending = pendingUpload + pendingTranscript + localOnly.size

    // The recordings list is part of the key because each subtitle's duration comes from a
    // matching local recording. The search and date values are keys because the filter reads them.
    val serverRows = remember(sessions, recordings, search.value, datePickerFrom.value, datePickerTo.value) {
        sessions.filter {
            inRange4(it, search.value, datePickerFrom.value, datePickerTo.value, context)
        }.sortedByDescending { it.sessionStartedAtUtcMs }.map { s ->
            val title = PlaybackPrefs.sessionTitle(context, s.sessionId)
                ?: TranscriptFormat.formatSessionTime(s.sessionStartedAtUtcMs).ifBlank { s.sessionId.take(8) }
            // Takes the first local recording within one minute of the session start. With no
            // match, the duration suffix is empty and the subtitle shows only the state text.
            val localMatch = recordings.firstOrNull { abs(it.startedAtMillis - s.sessionStartedAtUtcMs) <= 60_000L }
            val duration = localMatch?.let { " · ${formatDuration(it.durationMillis)}" } ?: ""
            // Picks the subtitle by transcript state. Any state not listed, including null-like or
            // new values, falls to the waiting text.
            val sub = when (s.transcriptState) {
                "PROCESSING" -> "正在转写，请稍候…$duration"
                "COMPLETED" -> "${s.sentenceCount} 句$duration · 已转写"
                "FAILED" -> "转写失败$duration"
                else -> "等待转写$duration"
            }
            // LazyColumn keys must be unique across the whole list. The srv: and loc: prefixes
            // keep a session id from colliding with a file path.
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

    // Local rows have no stored title, so the query only matches their HH:mm text. For example, a
    // query of 14: matches a recording that started at 14:05. Server rows are searched by title
    // instead.
    val localRows = remember(localOnly, search.value, datePickerFrom.value, datePickerTo.value) {
        localOnly.filter {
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

    // Merged and re-sorted on every composition, so server and local rows interleave by start time
    // rather than by source.
    val rows: List<HomeRow4> = (serverRows + localRows).sortedByDescending { it.startedAtMillis }

    // Group rows into today / yesterday / earlier, dropping empty groups.
    val groups = remember(rows) {
        // Today is taken when the rows change, not on every composition.
        val now = System.currentTimeMillis()
        val byDay = linkedMapOf(
            "今天" to mutableListOf<HomeRow4>(),
            "昨天" to mutableListOf<HomeRow4>(),
            "更早" to mutableListOf<HomeRow4>(),
        )
        rows.forEach { row ->
            val label = when {
                isSameDayLocal4(row.startedAtMillis, now) -> "今天"
                // Subtracts exactly 24 hours. For example, now at 09:00 gives 09:00 on the
                // previous day, and isSameDayLocal4 then compares calendar days.
                isSameDayLocal4(row.startedAtMillis, now - 86_400_000L) -> "昨天"
                else -> "更早"
            }
            (byDay[label] ?: byDay.getValue("更早")).add(row)
        }
        // linkedMapOf keeps insertion order and filterValues preserves it, so groups always come
        // out as today, yesterday, then earlier. A group with no rows is left out.
        byDay.filterValues { it.isNotEmpty() }.toList()
    }

    // The large bottom content padding lets the last rows scroll above whatever the screen places
    // at its bottom edge.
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
            SearchBar4(
                query = search.value,
                onQueryChange = { search.value = it },
                dateFrom = datePickerFrom.value,
                onDateFromChange = { datePickerFrom.value = it },
                dateTo = datePickerTo.value,
                onDateToChange = { datePickerTo.value = it },
                onClear = { datePickerFrom.value = ""; datePickerTo.value = "" },
            )
        }

        item { Spacer(Modifier.height(8.dp)) }

        // This item is always emitted and is simply empty when rows exist, so the item order above
        // it never changes.
        item {
            if (rows.isEmpty()) {
                EmptyMiniLabel("没有匹配的录音。")
            }
        }

        // Each group adds an unkeyed heading item, then its rows keyed by HomeRow4.key, so row
        // state follows the row across reorders.
        groups.forEach { (day, dayRows) ->
            item { DayHeading(day) }
            items(dayRows, key = { it.key }) { RecordingItem(it) }
        }
    }

    // onUploadNow goes through retryUploads, which closes this modal before the retry coroutine
    // starts.
    if (statusDetail.value) {
        StatusDetailModal4(
            uiStateTitle = uiState.title,
            uiStateDetail = uiState.detail,
            pendingCount = totalPending,
            paired = uploadSummary.paired,
            onDismiss = { statusDetail.value = false },
            onUploadNow = { retryUploads(scope, statusDetail, context) },
        )
    }

    // Copied into a local val so the modal can use a non-null item. The captured item stays valid
    // even after a button sets the state back to null.
    val pendingItem = pendingLocal.value
    if (pendingItem != null) {
        // Every button except play clears pendingLocal first and then acts, so the modal closes
        // before the action's result arrives. The play button checks whether the controller's
        // playing path equals this file's path and toggles between stop and play. Both delete
        // actions show a toast chosen from the Boolean the controller returns.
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
                        scope.launch { retryUploadsTranscribeAndRefresh(context) }
                    },
                )
                // The local audio: play it, delete it, or delete only the audio and keep its record.
                val playing = RecordingController.playingPathState.value == pendingItem.absolutePath
                Ui4ModalButton(if (playing) "停止播放" else "播放", onClick = {
                    if (playing) RecordingController.stopPlayback() else RecordingController.playRecording(pendingItem.absolutePath) { Ui4Toast.show("播放失败：$it") }
                })
                Ui4ModalButton("删除音频，保留记录", danger = true, onClick = {
                    pendingLocal.value = null
                    Ui4Toast.show(if (RecordingController.deleteAudioKeepRecord(context, pendingItem.absolutePath)) "已删除音频，记录保留" else "删除失败")
                })
                Ui4ModalButton("删除录音", danger = true, onClick = {
                    pendingLocal.value = null
                    Ui4Toast.show(if (RecordingController.deleteRecording(context, pendingItem.absolutePath)) "已删除" else "删除失败")
                })
                Ui4ModalButton("稍后再说", primary = false, danger = false, fullWidth = false, onClick = { pendingLocal.value = null })
            },
        ) {
            // Shows the recording's start time and duration, followed by an explanation that the
            // audio can be uploaded and transcribed now.
            Text(
                "${formatHm4(pendingItem.startedAtMillis)} · ${formatDuration(pendingItem.durationMillis)}。录音是实时上传的；如果它还没出现在服务器，可以现在补传并立即转写。",
                color = Ui4.muted,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * One row model for both sources. The key is the LazyColumn key, transcriptState feeds
 * TranscriptBadge (local rows use NO_TRANSCRIPT), and startedAtMillis drives sorting and grouping.
 * Because onClick is a data class property, equality also compares the lambda by reference.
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
 * Converts the epoch time to a date in the device's time zone and checks it against each non-empty
 * bound. A bound that fails to parse, such as a half-typed value, is skipped rather than rejecting
 * the row. A date equal to either bound is neither before nor after it, so both bounds are
 * inclusive.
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
 * Uses the device time zone, so the same epoch value can show a different time after a zone
 * change.
 */
private fun formatHm4(epoch: Long): String =
    Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).toLocalTime().format(TimeFormatter4)

/**
 * Same zone handling as formatHm4, but formats the full zoned value, giving month, day and time.
 */
private fun formatMdHm4(epoch: Long): String =
    Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).format(TimeDateFormatter4)

// Today's summary card with the status strip below it; the strip opens the status detail.
@Composable
private fun StatusHero(
    expanded: Boolean,
    onToggle: () -> Unit,
    onMetricClick: () -> Unit,
    todayCount: Int,
    todayDuration: Int,
    pendingCount: Int,
) {
    // The card and the strip share pendingCount. The paired flag is read directly from the
    // controller state here rather than passed in, which subscribes this composable to
    // upload-summary changes.
    Column {
        Hero4(todayCount, todayDuration, pendingCount, expanded, onToggle)
        StatusStrip4(pendingCount, RecordingController.uploadSummaryState.value.paired, onMetricClick)
    }
}

// 本版更新说明（折叠）
@Composable
private fun UpdateBar(expanded: Boolean, onToggle: () -> Unit) {
    // The folded content lists the update lines, then a bold acceptance heading with extra padding
    // above and below, then the acceptance lines.
    Ui4Fold(expanded, onToggle, "🆕", Ui4.gray, UpdateContentV4.title) {
        UpdateContentV4.updates.forEach { Text(it, fontSize = 13.sp, lineHeight = 20.sp) }
        Text(UpdateContentV4.acceptanceTitle, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
        UpdateContentV4.acceptance.forEach { Text(it, fontSize = 13.sp, lineHeight = 20.sp) }
    }
}

/**
 * Full-width centred hint shown inside the list when no rows match.
 */
@Composable
private fun EmptyMiniLabel(text: String) {
    Text(text, color = Ui4.muted, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp))
}

@Composable
private fun DayHeading(day: String) = GroupTitle(day, Modifier.padding(top = 10.dp))

/**
 * Always draws the divider, so every row gets the thin top border, including the first row in each
 * group.
 */
@Composable
private fun RecordingItem(row: HomeRow4) = SessionRow4(row, divider = true, onClick = row.onClick)

// 麦克风图形：机身、托架弧线和立杆
@Composable
private fun MicGlyph4(color: Color, modifier: Modifier = Modifier) {
    // All coordinates are fractions of the canvas size, so the glyph scales with its modifier. At
    // 34 dp, the stroke is about 2.7 dp. The body spans 35–65% of the width, the arc starts at 0
    // degrees and sweeps 180 through the bottom without joining its centre, and the stand runs
    // from 76% to 94% of the height.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val stroke = w * 0.08f
        drawRoundRect(color, Offset(w * 0.35f, h * 0.06f), Size(w * 0.3f, h * 0.52f), CornerRadius(w * 0.15f))
        drawArc(color, 0f, 180f, false, Offset(w * 0.22f, h * 0.28f), Size(w * 0.56f, h * 0.48f), style = Stroke(stroke))
        drawLine(color, Offset(w / 2, h * 0.76f), Offset(w / 2, h * 0.94f), stroke)
    }
}

/**
 * Thin wrappers that read or write a MutableState's value. They are used by buildHomeList,
 * openLocalItem and retryUploads. A read inside composition still subscribes the caller to that
 * state.
 */
private fun readUiState(uiState: MutableState<RecordingUiState>) = uiState.value
private fun readRecordings(recordings: MutableState<List<LocalRecordingItem>>) = recordings.value
fun readUploadSummary(uploadSummary: MutableState<RecordingController.UploadSummary>) = uploadSummary.value
private fun readSessionsState(
    sessionsState: MutableState<com.ixrator.card.transcript.TranscriptController.SessionsUiState>
) = sessionsState.value
fun writeShowStatusDetail(showStatusDetail: MutableState<Boolean>, value: Boolean) { showStatusDetail.value = value }
private fun readShowStatusDetail(showStatusDetail: MutableState<Boolean>) = showStatusDetail.value
private fun readPendingLocal(pendingLocal: MutableState<LocalRecordingItem?>) = pendingLocal.value
private fun writePendingLocal(pendingLocal: MutableState<LocalRecordingItem?>, value: LocalRecordingItem?) { pendingLocal.value = value }
fun readQuery(query: MutableState<String>) = query.value
fun writeQuery(query: MutableState<String>, value: String) { query.value = value }
fun readDateFrom(dateFrom: MutableState<String>) = dateFrom.value
fun writeDateFrom(dateFrom: MutableState<String>, value: String) { dateFrom.value = value }
fun readDateTo(dateTo: MutableState<String>) = dateTo.value
fun writeDateTo(dateTo: MutableState<String>, value: String) { dateTo.value = value }
fun readHeroExpanded(heroExpanded: MutableState<Boolean>) = heroExpanded.value
fun writeHeroExpanded(heroExpanded: MutableState<Boolean>, value: Boolean) { heroExpanded.value = value }
fun readUpdateExpanded(updateExpanded: MutableState<Boolean>) = updateExpanded.value
fun writeUpdateExpanded(updateExpanded: MutableState<Boolean>, value: Boolean) { updateExpanded.value = value }

/**
 * Passes only the session id, with null for the second argument.
 */
private fun openServerSession(
    onOpenSession: (String, Int?) -> Unit,
    session: com.ixrator.card.db.TranscriptCacheEntity
) {
    onOpenSession(session.sessionId, null)
}

/**
 * Setting this state is what opens the local-recording modal in HomePage4.
 */
private fun openLocalItem(item: LocalRecordingItem, pendingLocal: MutableState<LocalRecordingItem?>) {
    writePendingLocal(pendingLocal, item)
}

// Lays out the home list: update banner, hero summary, search filters and upload status,
// then either the empty state or the grouped rows with a header per group, and a trailing item.
private fun buildHomeList(
    allRows: List<HomeRow4>,
    groups: List<Pair<String, List<HomeRow4>>>,
    updateExpanded: MutableState<Boolean>,
    todayCount: Int,
    todayMinutes: Int,
    pendingCount: Int,
    heroExpanded: MutableState<Boolean>,
    query: MutableState<String>,
    dateFrom: MutableState<String>,
    dateTo: MutableState<String>,
    uploadSummary: MutableState<RecordingController.UploadSummary>,
    showStatusDetail: MutableState<Boolean>,
    lazyColumn: androidx.compose.foundation.lazy.LazyListScope
) {
    // Adds items to the LazyListScope it is given. Each item's content reads its state through the
    // helpers when it composes, so a toggle recomposes only that item.
    lazyColumn.item {
        UpdateBar(readUpdateExpanded(updateExpanded)) { writeUpdateExpanded(updateExpanded, !readUpdateExpanded(updateExpanded)) }
    }
    lazyColumn.item {
        Hero4(todayCount, todayMinutes, pendingCount, readHeroExpanded(heroExpanded)) { writeHeroExpanded(heroExpanded, !readHeroExpanded(heroExpanded)) }
    }
    lazyColumn.item {
        SearchBar4(
            readQuery(query), { writeQuery(query, it) },
            readDateFrom(dateFrom), { writeDateFrom(dateFrom, it) },
            readDateTo(dateTo), { writeDateTo(dateTo, it) },
        ) { writeDateFrom(dateFrom, ""); writeDateTo(dateTo, "") }
    }
    lazyColumn.item {
        StatusStrip4(pendingCount, readUploadSummary(uploadSummary).paired) { writeShowStatusDetail(showStatusDetail, true) }
    }
    // When allRows is empty, no group items are emitted and the full empty-state graphic is shown
    // instead.
    if (allRows.isEmpty()) {
        lazyColumn.item { EmptyState4() }
    } else {
        for ((label, rows) in groups) {
            // Group headings get g:-prefixed keys, which differ from the srv: and loc: row keys.
            lazyColumn.item(key = "g:$label") {
                DayHeading(label)
            }
            lazyColumn.items(rows, key = { it.key }) { row ->
                RecordingItem(row)
            }
        }
    }
    // A trailing spacer of the same 120 dp that HomePage4 uses as bottom content padding.
    lazyColumn.item { Spacer(Modifier.height(120.dp)) }
}

/**
 * Closes the status modal first, then launches the retry in the given scope. A scope from
 * rememberCoroutineScope is cancelled when its composition ends, which also stops an unfinished
 * retry.
 */
private fun retryUploads(
    scope: kotlinx.coroutines.CoroutineScope,
    showStatusDetail: MutableState<Boolean>,
    context: Context
) {
    writeShowStatusDetail(showStatusDetail, false)
    scope.launch {
        retryUploadsAndRefresh(context)
    }
}

/**
 * A 72 dp circle with a 34 dp microphone glyph centred in it, followed by a heading and a two-line
 * hint.
 */
@Composable
private fun EmptyState4() {
    Column(
        Modifier.fillMaxWidth().padding(top=64.dp, bottom=12.dp),
        verticalArrangement=Arrangement.Top,
        horizontalAlignment=Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(72.dp).clip(CircleShape).background(Ui4.surface),
            contentAlignment=Alignment.Center,
        ) {
            MicGlyph4(color=Ui4.chevron, modifier=Modifier.size(34.dp))
        }
        Spacer(Modifier.height(16.dp))
        Text("还没有录音",color=Ui4.text,fontSize=15.sp,fontWeight=FontWeight.SemiBold)
        Spacer(Modifier.height(7.dp))
        Text(
            "点右下角红色按钮开始录音\n说话时才录，安静时不占空间",
            color=Ui4.muted, fontSize=12.5.sp,
            textAlign=TextAlign.Center, lineHeight=20.sp,
        )
    }
}

// Summary card for today's recordings, which expands and collapses on tap.
@Composable
private fun Hero4(todayCount: Int, todayMinutes: Int, pendingCount: Int, expanded: Boolean, onToggle: () -> Unit) {
    // The hero doubles as a summary panel: tap to expand or collapse the detail.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .clip(RoundedCornerShape(Ui4.rHero.dp))
            .background(Brush.linearGradient(listOf(Ui4.heroStart, Ui4.heroEnd),
                Offset.Zero, Offset(600f, 300f)))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onToggle
            )
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text("今日总结 · AI 生成", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        // todayMinutes is the floored minute total, so this reads 0 minutes for recordings shorter
        // than one minute in total.
        Text("今天 $todayCount 段录音 · 共约 $todayMinutes 分钟",
            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 3.dp, bottom = 6.dp))
        // The collapsed card shows only the headline and the expand hint. When expanded, a pending
        // count of zero selects the all-done message.
        if (expanded) {
            Text(
                if (pendingCount > 0) "还有 $pendingCount 条待上传/待转写，其他都已转写完成。"
                else "全部录音都已上传并转写，今天辛苦了。",
                color = Color.White.copy(alpha = 0.95f),
                fontSize = 13.sp, lineHeight = 21.sp
            )
        }
        Text(if (expanded) "收起 ▲" else "展开 ▼",
            color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp))
    }
}

// ── 搜索栏 ─────────────────────────────────────
@Composable
fun SearchBar4(
    query: String, onQueryChange: (String) -> Unit,
    dateFrom: String, onDateFromChange: (String) -> Unit,
    dateTo: String,   onDateToChange: (String) -> Unit,
    onClear: () -> Unit,
) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                .clip(RoundedCornerShape(Ui4.rSearch.dp))
                .background(Ui4.surface).padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("🔍", color = Ui4.muted, fontSize = 15.sp)
            Spacer(Modifier.width(8.dp))
            // The decoration box draws the placeholder first and the inner field on top in the
            // same Box. The placeholder shows only while the query is empty.
            BasicTextField(
                value = query, onValueChange = onQueryChange,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = Ui4.text, fontSize = 14.sp),
                singleLine = true, cursorBrush = SolidColor(Ui4.accent),
                decorationBox = { inner ->
                    Box {
                        if (query.isEmpty()) Text("搜索录音、句子或日期…", color = Ui4.muted, fontSize = 14.sp)
                        inner()
                    }
                },
            )
            if (query.isNotEmpty()) {
                val source = remember { MutableInteractionSource() }
                // Keyed on onQueryChange, so the clear lambda is rebuilt only when the callback
                // changes.
                val clearQuery = remember(onQueryChange) { { onQueryChange("") } }
                Text("✕", modifier = Modifier.padding(start = 2.dp)
                    .clickable(interactionSource = source, indication = null, onClick = clearQuery),
                    color = Ui4.muted, fontSize = 15.sp)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                .clip(RoundedCornerShape(Ui4.rSearch.dp))
                .background(Ui4.surface).padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("📅", color = Ui4.muted, fontSize = 14.sp)
            Spacer(Modifier.width(6.dp))
            DateInput4(value = dateFrom, onValueChange = onDateFromChange, placeholder = "开始日期", modifier = Modifier.weight(1f))
            Text("至", color = Ui4.muted, fontSize = 12.sp)
            DateInput4(value = dateTo, onValueChange = onDateToChange, placeholder = "结束日期", modifier = Modifier.weight(1f))
            // The clear mark shows once either bound has text. onClear resets both dates and
            // leaves the query unchanged.
            if (dateFrom.isNotEmpty() || dateTo.isNotEmpty()) {
                val source = remember { MutableInteractionSource() }
                Text("✕", modifier = Modifier.padding(start = 4.dp)
                    .clickable(interactionSource = source, indication = null, onClick = onClear),
                    color = Ui4.muted, fontSize = 15.sp)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// 内部小组件
// ---------------------------------------------------------------------------

@Composable
private fun DateInput4(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // The placeholder sits under the field in the same Box and shows only while the value is
    // empty.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        if (value.isEmpty()) {
            Text(placeholder, color = Ui4.muted, fontSize = 12.sp)
        }
        // For example, typing ab-12x3 gives -123. The cap of 10 fits a full yyyy-MM-dd value, but
        // the shape is not checked here: inLocalRange4 skips an unparsable bound, while inRange4
        // compares it as plain text.
        BasicTextField(
            value = value,
            // Keep only digits and '-', at most 10 characters
            onValueChange = { text -> onValueChange(text.filter { it.isDigit() || it == '-' }.take(10)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(color = Ui4.text, fontSize = 12.sp),
            cursorBrush = SolidColor(Ui4.accent),
        )
    }
}

// ---------------------------------------------------------------------------
// StatusStrip4 — 状态条
// ---------------------------------------------------------------------------

@Composable
fun StatusStrip4(
    pendingCount: Int,
    paired: Boolean,
    onClick: () -> Unit,
) {
    // The whole strip is one click target with no ripple. Its count is the total pending value the
    // caller passes, which covers uploads, transcripts and local-only recordings.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(Ui4.rSearch.dp))
            .background(Ui4.surface)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "🎙 监听中",
            color = Color(0xFF555555),
            fontSize = 12.5.sp,
        )
        Text(
            "·",
            color = Ui4.chevron,
            fontSize = 12.sp,
        )
        Text(
            "$pendingCount 条待转写",
            color = Color(0xFF555555),
            fontSize = 12.5.sp,
        )
        Text(
            "·",
            color = Ui4.chevron,
            fontSize = 12.sp,
        )
        Text(
            if (paired) "服务器已连接" else "未配对",
            color = Color(0xFF555555),
            fontSize = 12.5.sp,
        )
        // The weighted spacer pushes the chevron to the right edge whatever the text widths are.
        Spacer(Modifier.weight(1f))
        Text(
            "›",
            color = Ui4.chevron,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun SessionRow4(
    row: HomeRow4,
    divider: Boolean,
    onClick: () -> Unit,
    shape: RoundedCornerShape = RoundedCornerShape(0.dp),
) {
    val bg = Ui4.surface
    val textSec = Ui4.muted

    val source = remember { MutableInteractionSource() }
    // The divider is drawn behind the content along the top edge at y = 0. strokeWidth is in
    // pixels, so the line stays 0.5 px at any density.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(bg)
        .let {
            // Thin top border separating this row from the one above
            if (divider) it.drawBehind {
                drawLine(
                    Ui4.border,
                    Offset(0f, 0f),
                    Offset(size.width, 0f),
                    strokeWidth = 0.5f,
                )
            } else it
        }
    // clickable comes after clip and background but before padding, so the whole row, including
    // its padding, responds to taps.
    Row(
        modifier = rowModifier
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the remaining width, so a long title or subtitle is cut with
        // an ellipsis instead of pushing the time column off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.title,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = row.subtitle,
                color = textSec,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = row.timeText,
                color = textSec,
                fontSize = 12.sp,
            )
            Box(modifier = Modifier.padding(top = 4.dp)) {
                TranscriptBadge(row.transcriptState)
            }
        }
    }
}

@Composable
private fun StatusDetailModal4(
    uiStateTitle: String,
    uiStateDetail: String,
    pendingCount: Int,
    paired: Boolean,
    onDismiss: () -> Unit,
    onUploadNow: () -> Unit,
) {
    // The two buttons are passed as actions. Five rows follow: two show the recording UI state,
    // one the pending count and one the paired flag, and the last is fixed text.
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
    // The weighted label pushes the value to the right edge, and heightIn keeps each row at least
    // 34 dp tall.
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

/**
 * Calendar.getInstance uses the default zone and locale. Both year and day of year must match. For
 * example, 23:59 and 00:01 the next day differ in day of year, and the last day of one year and
 * the first day of the next differ in year.
 */
private fun isSameDayLocal4(a: Long, b: Long): Boolean {
    val da = Calendar.getInstance().apply { timeInMillis = a }
    val db = Calendar.getInstance().apply { timeInMillis = b }
    return da.get(Calendar.YEAR) == db.get(Calendar.YEAR) &&
        da.get(Calendar.DAY_OF_YEAR) == db.get(Calendar.DAY_OF_YEAR)
}

/**
 * Searches by the same title the row shows: the saved title, or else the formatted session time.
 * Unlike the row title, it has no session-id fallback for a blank time.
 */
private fun inRange4(
    session: TranscriptCacheEntity,
    query: String,
    dateFrom: String,
    dateTo: String,
    context: Context,
): Boolean {
    // The query is trimmed, so one that is only spaces matches every session.
    val q = query.trim()
    val title = PlaybackPrefs.sessionTitle(context, session.sessionId)
        ?: TranscriptFormat.formatSessionTime(session.sessionStartedAtUtcMs)
    if (q.isNotEmpty() && !title.contains(q, ignoreCase = true)) return false
    // LocalDate.toString gives ISO yyyy-MM-dd. For two full ISO strings, text order matches date
    // order, and a date equal to a bound passes both checks, so the bounds are inclusive.
    val date = Instant.ofEpochMilli(session.sessionStartedAtUtcMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    if (dateFrom.isNotBlank() && date < dateFrom) return false
    if (dateTo.isNotBlank() && date > dateTo) return false
    return true
}
