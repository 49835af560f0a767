/*
 * Renders the home screen: a today summary, a search and date filter, an upload status strip and
 * one list that merges server transcript sessions with recordings that exist only on the phone.
 * HomePage reads State objects owned by RecordingController and TranscriptController and keeps a
 * polling loop alive while it is in composition. On every recomposition it rebuilds its counts and
 * filtered lists from that state plus its own query and date text. Server rows call back to the
 * host through onOpenSession. Taps on local rows and on the status strip open modals that start
 * upload work in the screen's coroutine scope.
 */
package com.ixrator.card.ui2

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.LocalRecordingItem
import com.ixrator.card.PlaybackPrefs
import com.ixrator.card.RecordingController
import com.ixrator.card.db.TranscriptCacheEntity
import com.ixrator.card.formatDuration
import com.ixrator.card.formatRecordingDate
import com.ixrator.card.formatRecordingTime
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foldable card that lists each line of UpdateContentV2.updates and starts collapsed; the expanded
 * flag lives in remember, so it resets whenever the card leaves composition.
 */
@Composable
fun UpdateFoldCard() {
    var expanded by remember { mutableStateOf(false) }
    FoldCard(UpdateContentV2.title, expanded, { expanded = !expanded }, "🆕") {
        UpdateContentV2.updates.forEach { line ->
            Text(line, color = Ui2.muted, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
}

/**
 * Home screen entry; onOpenSession receives a session id, and 0 is the only second argument passed
 * from this screen.
 */
@Composable
fun HomePage(
    onOpenSession: (String, Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each of these reads a State owned by a controller object, so values written by the refresh
    // calls below recompose this screen; remember only keeps the same State reference between
    // recompositions.
    val recordingUiState by remember { RecordingController.uiStateState }
    val recordings by remember { RecordingController.recordingsState }
    val uploadSummary by remember { RecordingController.uploadSummaryState }
    val page by remember { TranscriptController.sessionsState }

    // A non-null value shows the upload prompt for that recording, and null hides it.
    var pendingLocal by remember { mutableStateOf<LocalRecordingItem?>(null) }
    var showStatusDetail by remember { mutableStateOf(false) }
    // query, dateFrom and dateTo hold raw typed text; nothing parses them until the filters run.
    var query by remember { mutableStateOf("") }
    var dateFrom by remember { mutableStateOf("") }
    var dateTo by remember { mutableStateOf("") }

    // Refresh sessions, upload summary and recordings every 30 seconds.
    LaunchedEffect(Unit) {
        TranscriptController.refreshSessions(context)
        while (true) {
            RecordingController.refreshUploadSummary(context)
            RecordingController.refreshRecordings(context)
            delay(30_000)
            TranscriptController.refreshSessions(context)
        }
    }

    // page is null until sessions have loaded; orEmpty lets the counts and filters run on an empty
    // list meanwhile.
    val sessions = page?.sessions.orEmpty()
    // Recordings without a session id have no server session yet; they become local rows and each
    // one adds to the pending count.
    val localOnly = recordings.filter { it.sessionId.isNullOrBlank() }
    // Each start time is compared with the current time, so the today numbers move to a new day
    // only when something triggers a recomposition after local midnight.
    val todayRecordings = recordings.filter {
        isSameDayLocal(it.startedAtMillis, System.currentTimeMillis())
    }
    val todayCount = todayRecordings.size
    // Integer division truncates, so recordings totalling 150,000 ms show as 2 minutes; the result
    // is then narrowed to Int.
    val todayMinutes = ((todayRecordings.sumOf { it.durationMillis }) / 60_000L).toInt()
    // Adds three sources: upload-summary pending items, server sessions whose transcriptState is
    // anything but COMPLETED, and local-only recordings. For example, 1 + 2 + 3 gives 6. Nothing
    // here removes an item that more than one source counts.
    val pendingCount = uploadSummary.pending +
        sessions.count { it.transcriptState != "COMPLETED" } +
        localOnly.size

    // Items are emitted in order: section label, hero, search bar, status strip, recent label,
    // then the rows.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 120.dp)
    ) {
        item { Spacer(Modifier.height(8.dp)) }
        item { SectionLabel("录音") }

        item {
            TodayHero(
                todayCount = todayCount,
                todayMinutes = todayMinutes,
                pendingCount = pendingCount
            )
        }

        item {
            HomeSearchBar(
                query = query,
                onQueryChange = { query = it },
                dateFrom = dateFrom,
                onDateFromChange = { dateFrom = it },
                dateTo = dateTo,
                onDateToChange = { dateTo = it },
                onClear = {
                    query = ""
                    dateFrom = ""
                    dateTo = ""
                }
            )
        }

        item {
            StatusStrip(
                uploadSummary = uploadSummary,
                pendingCount = pendingCount,
                onClick = { showStatusDetail = true }
            )
        }

        item { SectionLabel("最近录音", top = 12.dp) }

        // The empty card appears only when there is no data at all; when data exists but the
        // filters match nothing, the disabled button below appears instead.
        if (sessions.isEmpty() && localOnly.isEmpty()) {
            item { EmptyRecentCard() }
        } else {
            // Sessions match on their date bounds and on the same title their row displays.
            val filteredSessions = sessions.filter { session ->
                inRange(context, dateFrom, dateTo, query, session)
            }
            // Local recordings are matched only against their formatted start time. Their date
            // bounds are not validated, so a malformed bound is compared as text rather than
            // hiding the rows.
            val filteredLocal = localOnly.filter { item ->
                val q = query.trim()
                val title = formatRecordingTime(item.startedAtMillis)
                (q.isEmpty() || title.contains(q, ignoreCase = true)) &&
                    inLocalRange(item.startedAtMillis, dateFrom, dateTo)
            }
            // A disabled button serves as the 'no matches' message, so it cannot be clicked.
            if (filteredSessions.isEmpty() && filteredLocal.isEmpty()) {
                item {
                    OutlineButtonLike(
                        text = "没有找到匹配项",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = false,
                        onClick = {}
                    )
                }
            }
            // The srv: and loc: prefixes keep session keys and file-path keys apart, because
            // LazyColumn needs keys that are unique across all items. Ids must still be unique
            // within each list.
            items(filteredSessions.size, key = { "srv:${filteredSessions[it].sessionId}" }) { i ->
                val session = filteredSessions[i]
                // A title saved in PlaybackPrefs takes priority; otherwise the formatted session
                // start time is used.
                val title = PlaybackPrefs.sessionTitle(context, session.sessionId)
                    ?: TranscriptFormat.formatSessionTime(session.sessionStartedAtUtcMs)
                SessionRow(session, title) { onOpenSession(session.sessionId, 0) }
            }
            // Tapping a local row only sets pendingLocal, which opens the upload prompt below
            // instead of navigating.
            items(filteredLocal.size, key = { "loc:${filteredLocal[it].absolutePath}" }) { i ->
                LocalRow(filteredLocal[i]) { pendingLocal = filteredLocal[i] }
            }
        }

        item { Spacer(Modifier.height(20.dp)) }
    }

    // Shows recordingUiState text and the five upload counters, with a button that retries uploads
    // by hand.
    if (showStatusDetail) {
        Ui2Modal(onDismiss = { showStatusDetail = false }, title = "当前状态") {
            Text(recordingUiState.title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(recordingUiState.detail, color = Ui2.muted, fontSize = 13.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(10.dp))
            Text(
                "待上传 ${uploadSummary.pending} · 上传中 ${uploadSummary.uploading} · 等待重试 ${uploadSummary.retryWait} · 已上传 ${uploadSummary.verified} · 失败 ${uploadSummary.failed}",
                color = Ui2.muted,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(14.dp))
            ModalPrimaryButton("立即上传") {
                // The modal closes only after manualRetryUploads returns; if HomePage leaves
                // composition first, the scope is cancelled and the flag is never written.
                scope.launch {
                    RecordingController.manualRetryUploads(context)
                    showStatusDetail = false
                }
            }
        }
    }

    // let captures the current recording, so the modal text refers to that item for this
    // composition.
    pendingLocal?.let { item ->
        Ui2Modal(onDismiss = { pendingLocal = null }, title = "这段录音还没有上传") {
            Text(
                formatRecordingTime(item.startedAtMillis) +
                    " · " +
                    formatDuration(item.durationMillis) +
                    "，录音是实时上传的；如果它还没出现在服务器，可以现在补传并立即转写。",
                color = Ui2.muted,
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(14.dp))
            ModalPrimaryButton("立即上传并转写") {
                // pendingLocal is cleared before launching, so the modal closes at once while the
                // upload, transcription and refresh run in the screen's scope.
                pendingLocal = null
                scope.launch { com.ixrator.card.ui3.retryUploadsTranscribeAndRefresh(context) }
            }
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = { pendingLocal = null }, modifier = Modifier.fillMaxWidth()) {
                Text("取消", color = Ui2.accent)
            }
        }
    }
}

/**
 * Gradient summary card. Tapping anywhere on it toggles the pending line, which starts visible.
 * Passing indication = null removes the ripple; this clickable overload needs the remembered
 * interaction source.
 */
@Composable
private fun TodayHero(todayCount: Int, todayMinutes: Int, pendingCount: Int) {
    var expanded by remember { mutableStateOf(true) }
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Ui2.heroStart,
                        Ui2.heroEnd
                    )
                )
            )
            .clickable(
                indication = null,
                interactionSource = interaction
            ) { expanded = !expanded }
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("今日总结", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                Text(
                    if (expanded) "收起 ▴" else "展开 ▾",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "今天 $todayCount 段录音 · 共约 ${todayMinutes} 分钟",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // Collapsing hides only the pending line; the count and minutes stay visible.
            if (expanded) {
                Spacer(Modifier.height(2.dp))
                Text(
                    if (pendingCount > 0) "$pendingCount 条待上传/待转写" else "全部已上传并转写",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * Stateless search bar: the caller owns all three values, and onClear lets the caller reset them
 * in one step.
 */
@Composable
private fun HomeSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    dateFrom: String,
    onDateFromChange: (String) -> Unit,
    dateTo: String,
    onDateToChange: (String) -> Unit,
    onClear: () -> Unit
) {
    Ui2Card(padding = 10.dp) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜索标题或说出的词") },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedBorderColor = Ui2.accent,
                unfocusedBorderColor = Ui2.border
            )
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            DateField(dateFrom, onDateFromChange, "开始日期", Modifier.weight(1f))
            Text(
                "~",
                color = Ui2.muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 6.dp)
            )
            DateField(dateTo, onDateToChange, "结束日期", Modifier.weight(1f))
            Spacer(Modifier.width(6.dp))
            TextButton(onClick = onClear) {
                Text("清空", color = Ui2.accent, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Plain text input with no picker or parsing; each keystroke passes the whole text up unchanged.
 */
@Composable
private fun DateField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        placeholder = { Text(placeholder, color = Ui2.muted, fontSize = 12.sp) },
        textStyle = TextStyle(fontSize = 12.sp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedBorderColor = Ui2.accent,
            unfocusedBorderColor = Ui2.border
        )
    )
}

/**
 * The paired flag picks the server label, and a tap anywhere on the row calls onClick to open the
 * status modal.
 */
@Composable
private fun StatusStrip(
    uploadSummary: RecordingController.UploadSummary,
    pendingCount: Int,
    onClick: () -> Unit
) {
    val serverText = if (uploadSummary.paired) "服务器已连接" else "未配对"
    Ui2Card(padding = 0.dp) {
        Ui2Row(minHeight = 46.dp, onClick = onClick) {
            Text(serverText, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(
                if (pendingCount > 0) "$pendingCount 条待上传/待转写" else "全部已上传并转写",
                color = Ui2.muted,
                fontSize = 12.sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Server session row: the title is on the first line, and the second line shows start time,
 * transcript state and audio state.
 */
@Composable
private fun SessionRow(session: TranscriptCacheEntity, title: String, onClick: () -> Unit) {
    Ui2Card(padding = 0.dp) {
        Ui2Row(minHeight = 52.dp, onClick = onClick) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    maxLines = 1,
                    fontSize = 14.sp
                )
                Text(
                    buildString {
                        append(TranscriptFormat.formatSessionTime(session.sessionStartedAtUtcMs))
                        append(' ')
                        append(if (session.transcriptState == "COMPLETED") "已转写" else "待转写")
                        // There are three cases. With no kept recording for this session, the row
                        // shows transcript only. With a kept recording and a rawTranscriptId, it
                        // shows uploaded. Otherwise it shows awaiting upload. localFilePath scans
                        // the whole recordings list once for each row.
                        if (session.localFilePath.isNullOrBlank()) {
                            append(" · 仅有转写")
                        } else if (session.remoteAudioUploaded == true) {
                            append(" · 已上传")
                        } else {
                            append(" · 待上传")
                        }
                    },
                    color = Ui2.muted,
                    fontSize = 11.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Visible
                )
            }
        }
    }
    // The spacer sits outside the card, so each lazy item ends with a 6 dp gap.
    Spacer(Modifier.height(6.dp))
}

/**
 * Always labelled awaiting upload, because HomePage passes only recordings that have no session
 * id.
 */
@Composable
private fun LocalRow(item: LocalRecordingItem, onClick: () -> Unit) {
    Ui2Card(padding = 0.dp) {
        Ui2Row(minHeight = 52.dp, onClick = onClick) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    formatRecordingTime(item.startedAtMillis) +
                        " · " +
                        formatDuration(item.durationMillis),
                    maxLines = 1,
                    fontSize = 14.sp
                )
                Text(
                    "待上传",
                    color = Ui2.muted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Visible
                )
            }
        }
    }
    Spacer(Modifier.height(6.dp))
}

/**
 * Two Calendar instances in the default zone and locale count as the same day when YEAR and
 * DAY_OF_YEAR both match. For example, 23:59 and 00:01 on the next morning differ in DAY_OF_YEAR.
 */
private fun isSameDayLocal(a: Long, b: Long): Boolean {
    val x = Calendar.getInstance().apply { timeInMillis = a }
    val y = Calendar.getInstance().apply { timeInMillis = b }
    return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) &&
        x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR)
}

/**
 * Blank bounds mean no limit, and both bounds are inclusive. The check compares strings
 * lexicographically, so it gives date order only when formatRecordingDate output and the typed
 * bounds share a zero-padded year-first form.
 */
private fun inLocalRange(millis: Long, dateFrom: String, dateTo: String): Boolean {
    if (dateFrom.isBlank() && dateTo.isBlank()) return true
    val date = formatRecordingDate(millis)
    if (dateFrom.isNotBlank() && date < dateFrom) return false
    if (dateTo.isNotBlank() && date > dateTo) return false
    return true
}

// Invalid date bounds hide every server session.
private fun inRange(
    context: Context,
    dateFrom: String,
    dateTo: String,
    query: String,
    session: TranscriptCacheEntity
): Boolean {
    // A blank bound counts as valid and means no limit on that side.
    val fromValid = dateFrom.isBlank() || TranscriptFormat.validateDate(dateFrom)
    val toValid = dateTo.isBlank() || TranscriptFormat.validateDate(dateTo)
    if (!fromValid || !toValid) return false
    if (dateFrom.isNotBlank() || dateTo.isNotBlank()) {
        // The UTC start time is converted to a calendar date in the device zone and rendered as
        // ISO text, so it compares as a string with validated bounds; both ends are inclusive.
        val date = Instant.ofEpochMilli(session.sessionStartedAtUtcMs)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
            .toString()
        if (dateFrom.isNotBlank() && date < dateFrom) return false
        if (dateTo.isNotBlank() && date > dateTo) return false
    }
    val q = query.trim()
    // This is the same title lookup the row uses, so the query searches only what the user sees as
    // the title.
    val title = PlaybackPrefs.sessionTitle(context, session.sessionId)
        ?: TranscriptFormat.formatSessionTime(session.sessionStartedAtUtcMs)
    return q.isEmpty() || title.contains(q, ignoreCase = true)
}

/**
 * Adds an optional top padding to GroupTitle, used to separate the second section.
 */
@Composable
private fun SectionLabel(text: String, top: androidx.compose.ui.unit.Dp = 0.dp) = GroupTitle(text, Modifier.padding(top = top))

@Composable
private fun EmptyRecentCard() {
    Ui2Card(padding = 14.dp) { Text("还没有录音", color = Ui2.muted, fontSize = 13.sp) }
}

/**
 * Thin wrapper over TextButton; HomePage uses it disabled as a message line.
 */
@Composable
private fun OutlineButtonLike(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text, fontSize = 13.sp) }
}

/** The phone's recording of this session, while it is still kept. */
private val TranscriptCacheEntity.localFilePath: String?
    get() = RecordingController.recordingsState.value.firstOrNull { it.sessionId == sessionId }?.absolutePath

/** The server made a raw transcript of this session, so it holds its audio. */
private val TranscriptCacheEntity.remoteAudioUploaded: Boolean?
    get() = rawTranscriptId != null
