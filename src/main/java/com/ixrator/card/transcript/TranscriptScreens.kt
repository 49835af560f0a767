/*
 * Compose screens for server-side transcripts: a card that lists transcribed sessions and edits
 * the auto-transcription interval, a search card across all transcripts, a detail screen for one
 * session, an AI-organize card, and a journal screen. Loaded data is read from state holders on
 * TranscriptController and TranscriptPlayerController. Each composable keeps only UI-local state
 * in remember, such as dialog flags, text fields and busy flags. User actions launch coroutines in
 * the composition's scope that call suspend functions on the controller, and the screens show
 * whatever those holders hold at the next recomposition. The session card and the detail screen
 * both re-fetch every 30 seconds in LaunchedEffect loops, and each loop stops when its composable
 * leaves composition.
 */
package com.ixrator.card.transcript

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.RecordingController
import com.ixrator.card.ui2.submitContentFeedback
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.runtime.MutableState
import com.ixrator.card.PlaybackPrefs
import com.ixrator.card.db.TranscriptCacheEntity
import androidx.compose.foundation.layout.Arrangement
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.ixrator.card.db.UtteranceCacheEntity
import androidx.compose.material3.Slider
import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Surface

/**
 * Shows a summary card of server-side sessions and reports the tapped session's id through
 * onOpenSession. The body chooses one view from the SessionsUiState: loading, not paired, error
 * with nothing cached, empty, or the session list. When an error arrives while sessions are
 * already present, the list is still shown with a stale-cache warning above it.
 */
@Composable
fun TranscriptCard(onOpenSession: (String) -> Unit) {
    val context = LocalContext.current
    // Keeps the controller's state holder in remember, so each recomposition reads its current
    // value rather than a value copied when the card was first composed.
    val sessionsState = remember { TranscriptController.sessionsState }
    val scope = rememberCoroutineScope()
    // The card starts collapsed, so session rows are composed only after the user taps the view
    // button.
    var expanded by remember { mutableStateOf(false) }
    var showIntervalDialog by remember { mutableStateOf(false) }
    // Holds the dialog's raw text. It is filled from the current interval each time the dialog
    // opens and is validated only when Save is pressed.
    var intervalInput by remember { mutableStateOf("") }

    // Poll the session list and interval setting every 30 s while shown.
    LaunchedEffect(Unit) {
        // The Unit key starts the loop once and does not restart it on recomposition. The loop is
        // cancelled when the card leaves composition. Both calls are awaited in turn, so the 30 s
        // delay is counted from the end of the second call, not from the start of the pass.
        while (true) {
            TranscriptController.refreshSessions(context)
            TranscriptController.loadTranscriptionInterval(context)
            delay(30_000L)
        }
    }

    // The dialog exists only while showIntervalDialog is true. Dismissing it, cancelling, or a
    // successful save all set the flag back to false.
    if (showIntervalDialog) {
        AlertDialog(
            onDismissRequest = { showIntervalDialog = false },
            title = { Text("自动转写间隔") },
            text = {
                Column {
                    Text(
                        text = "间隔到点后，若有待转写的录音就批量转写；没有则跳过。可设 1~1440 分钟（默认 30）。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = intervalInput,
                        onValueChange = { intervalInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number
                        ),
                        label = { Text("分钟") },
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val minutes = TranscriptFormat.validateIntervalMinutes(intervalInput)
                        if (minutes == null) {
                            // validateIntervalMinutes returned null, so the input is rejected. The
                            // toast gives the allowed range, and the early return skips the save
                            // coroutine, which leaves the dialog open with the typed text so the
                            // user can correct it.
                            Toast.makeText(
                                context,
                                "请输入 1~1440 之间的分钟数",
                                Toast.LENGTH_SHORT,
                            ).show()
                            return@TextButton
                        }
                        scope.launch {
                            // The dialog closes only when the save call returns true. On false it
                            // stays open and keeps the entered value.
                            if (TranscriptController.saveTranscriptionInterval(context, minutes)) {
                                showIntervalDialog = false
                            }
                        }
                    }
                ) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = { showIntervalDialog = false }) { Text("取消") }
            },
        )
    }

    // Layout from top to bottom: header with refresh, description, interval row, upload and
    // refresh buttons, then the state-dependent body.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "服务器转写",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp
                )
                Spacer(Modifier.weight(1f))
                // Runs the same refresh call as the 30 s poll, but on demand in the card's
                // coroutine scope.
                TextButton(onClick = { scope.launch { TranscriptController.refreshSessions(context) } }) {
                    Text("刷新")
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = "服务器生成的逐句转写（时间 / 发言人 / 情绪），点条目查看详情",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )

            Spacer(Modifier.height(8.dp))

            // Reads the current interval on each recomposition. A null value is shown as a dash
            // until loadTranscriptionInterval has filled it.
            val intervalMinutes = TranscriptController.transcriptionIntervalState.value
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "自动转写间隔：${intervalMinutes?.toString() ?: "—"} 分钟",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
                Spacer(Modifier.width(4.dp))
                // Seeds the text field before showing the dialog. If the interval has not loaded
                // yet (null), the field starts at "30".
                TextButton(onClick = {
                    intervalInput = (intervalMinutes ?: 30).toString()
                    showIntervalDialog = true
                }) {
                    Text("修改")
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Triggers RecordingController.manualRetryUploads directly on the click, without a
                // coroutine. The toast appears as soon as that call returns, whatever the upload's
                // outcome.
                OutlinedButton(
                    onClick = {
                        RecordingController.manualRetryUploads(context)
                        Toast.makeText(context, "已触发上传", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.height(36.dp)
                ) {
                    Text("立即上传", fontSize = 13.sp)
                }
                Spacer(Modifier.width(8.dp))
                // Performs the same refresh as the header button, shown as a filled button next to
                // the upload action.
                Button(onClick = { scope.launch { TranscriptController.refreshSessions(context) } }) {
                    Text("立即刷新")
                }
            }

            Spacer(Modifier.height(8.dp))

            // Branches are checked top to bottom. The null-or-loading case comes first, so the !!
            // reads in the later branches only run once a value is known to exist.
            when {
                sessionsState.value == null || sessionsState.value!!.loading -> {
                    Text(text = "加载中…", fontSize = 14.sp)
                }
                // "not_paired" is matched exactly as an error string. It gets its own message
                // instead of the generic connection failure below.
                sessionsState.value!!.error == "not_paired" -> {
                    Text(
                        text = "尚未配对服务器，请先在“上传与配对”中完成配对",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                }
                // An error only shows as a failure when nothing is cached. An error with a
                // non-empty session list skips this branch and reaches else, where the cached rows
                // are shown under a warning.
                sessionsState.value!!.error != null &&
                    sessionsState.value!!.sessions.isEmpty() -> {
                    Text(
                        text = "连接服务器失败：${sessionsState.value!!.error}（请检查网络后点刷新）",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 14.sp
                    )
                }
                // Reached only when there is no error and the session list is empty.
                sessionsState.value!!.sessions.isEmpty() -> {
                    Text(
                        text = "还没有上传过录音",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                }
                else -> {
                    // Takes the value once for the list branch, so the rows below and the warning
                    // read the same snapshot.
                    val st = sessionsState.value!!
                    if (st.error != null) {
                        Text(
                            text = "服务器暂不可用，显示上次缓存（${st.error}）",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    // Collapsed: a single button that sets expanded. Expanded: a collapse button
                    // followed by the rows.
                    if (!expanded) {
                        TextButton(onClick = { expanded = true }) {
                            Text("查看转写（服务器）")
                        }
                    } else {
                        TextButton(onClick = { expanded = false }) { Text("收起") }
                        Spacer(Modifier.height(8.dp))
                        // Shows at most the first 20 sessions in list order. For example, 35
                        // cached sessions produce 20 rows and the other 15 are not shown.
                        st.sessions.take(20).forEach { item ->
                            TranscriptSessionRow(
                                item = item,
                                onOpenDetail = { onOpenSession(item.sessionId) },
                                onRetry = {
                                    // Only sessions with a failed task can be retried.
                                    val taskId = item.failedTaskId
                                    if (taskId != null) {
                                        // Requeues the failed task in the card's scope. The row
                                        // changes only when the sessions state is later replaced
                                        // with new data.
                                        scope.launch { TranscriptController.requeueFailed(context, taskId) }
                                    }
                                }
                            )
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                }
            }
        }
    }
}


// State accessors used by the transcript card.
private fun sessionsState(holder: MutableState<TranscriptController.SessionsUiState>) =
    holder.value

private fun expandedFlag(holder: MutableState<Boolean>) = holder.value

private fun setExpandedFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun intervalDialogFlag(holder: MutableState<Boolean>) = holder.value

private fun setIntervalDialogFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun intervalInputText(holder: MutableState<String>) = holder.value

private fun setIntervalInputText(holder: MutableState<String>, value: String) {
    holder.value = value
}

/**
 * Draws one session row. Tapping anywhere on the row opens the detail view. The title prefers the
 * locally saved custom name. Without one, it uses the formatted start time. If that comes back
 * blank, it uses the first 8 characters of the session id, so an id of "a1b2c3d4-9f" with no time
 * shows "a1b2c3d4".
 */
@Composable
private fun TranscriptSessionRow(
    item: TranscriptCacheEntity,
    onOpenDetail: () -> Unit,
    onRetry: () -> Unit
) {
    val context = LocalContext.current
    // A user-defined session title takes precedence over the formatted start time.
    val custom = PlaybackPrefs.sessionTitle(context, item.sessionId)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenDetail)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = custom ?: TranscriptFormat.formatSessionTime(item.sessionStartedAtUtcMs)
                    .ifBlank { item.sessionId.take(8) },
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            // The subtitle joins the sentence count and the localized status label, for example a
            // count of 12 with a status label.
            Text(
                text = "句子 ${item.sentenceCount} 句 · ${TranscriptFormat.statusLabel(item.transcriptState)}",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The retry button appears only when the state is "FAILED" and a failed task id exists.
        // This matches the null check in the caller's onRetry. Every other row shows the status
        // label text instead.
        if (item.transcriptState == "FAILED" && item.failedTaskId != null) {
            OutlinedButton(onClick = onRetry) {
                Text("重转")
            }
        } else {
            Text(
                text = TranscriptFormat.statusLabel(item.transcriptState),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}


// Search card: a query field, a date filter toggle with its two date fields, and the results
// list or the status message that matches the current search state.
@Composable
fun SearchTranscriptCard(onOpenResult: (sessionId: String, sequenceNo: Int) -> Unit) {
    val context = LocalContext.current
    // A null searchState means no search has run yet, and the card shows its hint text.
    val searchState by remember { TranscriptController.searchState }
    val scope = rememberCoroutineScope()
    // The query is passed to searchAll exactly as typed. It is not trimmed, and blank queries are
    // blocked only by the button's enabled flag.
    var query by remember { mutableStateOf("") }
    var useDate by remember { mutableStateOf(false) }
    var dateFrom by remember { mutableStateOf("") }
    var dateTo by remember { mutableStateOf("") }
    // Local helper that launches searchAll in the card's scope. The date values are read when the
    // coroutine runs, not when the card is composed.
    fun runSearch() {
        scope.launch {
            val to = if (useDate) dateTo else ""
            val from = if (useDate) dateFrom else ""
            // The range applies only while the filter is shown, so dates left in the hidden fields
            // never narrow a search.
            TranscriptController.searchAll(context, query, dateFrom = from, dateTo = to)
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = "搜索全部转写", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text("输入关键词") },
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Toggling only shows or hides the date fields. The typed dates stay in dateFrom
                // and dateTo, so turning the filter back on restores them.
                TextButton(onClick = { useDate = !useDate }) {
                    Text(if (useDate) "清除日期筛选" else "按日期筛选")
                }
                Spacer(modifier = Modifier.weight(1f))
                // Disabled while the query is blank, so runSearch is never started from here with
                // an empty or whitespace-only query.
                Button(
                    onClick = { runSearch() },
                    enabled = query.isNotBlank(),
                    modifier = Modifier.height(36.dp),
                ) { Text("搜索") }
            }
            if (useDate) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The start and end dates are sent as typed. The YYYY-MM-DD format is only
                    // suggested by the placeholders and is not checked here.
                    OutlinedTextField(
                        value = dateFrom,
                        onValueChange = { dateFrom = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = { Text("开始 YYYY-MM-DD") },
                    )
                    OutlinedTextField(
                        value = dateTo,
                        onValueChange = { dateTo = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = { Text("结束 YYYY-MM-DD") },
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            val state = searchState
            // Order: no search yet, loading, error, no matches, then results. An error hides any
            // results, because its branch comes before the results branch.
            when {
                state == null -> Text(
                    text = "可搜索全部录音中的句子；点结果跳转到对应位置",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                state.loading -> Text("搜索中…", fontSize = 14.sp)
                state.error != null -> Text(
                    "搜索失败：${state.error}",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 14.sp,
                )
                // Uses state.query, the query stored with the results, rather than the text field.
                // Editing the field after a search does not change this message.
                state.results.isEmpty() -> Text(
                    "没有找到包含“${state.query}”的句子",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
                else -> {
                    // The count is the full result size, but only 50 rows are drawn. For example,
                    // 80 results show "找到 80 条" and the first 50 rows.
                    val count = state.results.size
                    Text(
                        text = "找到 $count 条（最多显示 50 条）",
                        fontSize = 12.sp,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Each row passes its session id and sequence number to onOpenResult, so the
                    // caller can open the detail screen focused on that sentence.
                    state.results.take(50).forEach { r ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onOpenResult(r.sessionId, r.sequenceNo) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // The metadata line is the server start time, parsed to
                                // milliseconds and then formatted, joined by " · " to the
                                // formatted speaker label.
                                val meta =
                                    TranscriptFormat.formatSessionTime(TranscriptFormat.parseServerTimeMs(r.sessionStartedAt)) +
                                        " · " + TranscriptFormat.speakerDisplay(r.speakerLabel)
                                Text(
                                    text = meta,
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // Highlights the match using the query the results were produced
                                // for, which is the same one used in the empty-result message.
                                HighlightedText(
                                    text = r.displayText,
                                    query = state.query,
                                    fontSize = 14.sp,
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                    }
                }
            }
        }
    }
}


/**
 * Detail screen for one session, focused on focusSequenceNo when one is given. It reads the single
 * controller-wide detailState that openSession fills, and the player state. Local flags decide
 * which dialog is shown: edit sentence, assign speaker, history, or rename. The body chooses a
 * message or the sentence list from the loading flag, error, transcript state and sentence count.
 */
@Composable
fun TranscriptDetailScreen(
    sessionId: String,
    focusSequenceNo: Int? = null,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The player state is shared across sessions. TranscriptPlayerBar compares its sessionId with
    // this screen's session to decide whether the controls are active.
    val state by remember { TranscriptController.detailState }
    val playerState by remember { TranscriptPlayerController.state }
    val scope = rememberCoroutineScope()
    var showHistory by remember { mutableStateOf(false) }
    var showDiff by remember { mutableStateOf(false) }
    // A non-null value is the zero-based sequence number of the sentence being edited, and it also
    // means the edit dialog is open.
    var editingSequenceNo by remember { mutableStateOf<Int?>(null) }
    var editText by remember { mutableStateOf("") }
    // The in-session search text is passed to TranscriptSentenceList as localQuery. It never calls
    // the server search.
    var localQuery by remember { mutableStateOf("") }
    // 正在指定真人的那句话（点发言人弹出选人）。
    var assignTarget by remember { mutableStateOf<UtteranceCacheEntity?>(null) }

    // Open the session, then reload it every 30 seconds.
    LaunchedEffect(sessionId) {
        // The sessionId key cancels this loop and starts a new one when the screen switches
        // sessions. Every pass passes the original focusSequenceNo, so the focus is requested
        // again on each reload.
        while (true) {
            TranscriptController.openSession(context, sessionId, focusSequenceNo)
            delay(30_000)
        }
    }
    // Restarts whenever showHistory changes but only loads when it becomes true. Each opening of
    // the dialog fetches the history again.
    LaunchedEffect(showHistory) {
        if (showHistory) TranscriptController.loadHistory(context, sessionId)
    }

    // Edit dialog
    editingSequenceNo?.let { seqNo ->
        val item = state?.sentences?.firstOrNull { it.sequenceNo == seqNo }
        // The title converts the zero-based number to one-based, so seqNo 0 shows as sentence 1.
        // If the sentence is no longer in the list, item is null and the revised note is skipped.
        AlertDialog(
            onDismissRequest = { editingSequenceNo = null },
            title = { Text("修改这句话（第 ${seqNo + 1} 句）") },
            text = {
                Column {
                    // Shown only for sentences already marked revised. It explains that saving
                    // adds another revision record.
                    if (item?.revised == true) {
                        Text("当前已修改，再保存会新增一条修改记录", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        Spacer(Modifier.height(4.dp))
                    }
                    OutlinedTextField(value = editText, onValueChange = { editText = it }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The dialog stays open until saveRevision returns.
                        TranscriptController.saveRevision(context, sessionId, seqNo, editText)
                        // Runs after saveRevision returns, so the dialog closes whether or not the
                        // save succeeded.
                        editingSequenceNo = null
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editingSequenceNo = null }) { Text("取消") } }
        )
    }

    // 指定真人弹窗：点发言人后弹出。
    assignTarget?.let { u ->
        AssignSpeakerDialog(
            u.utteranceId,
            (u.speakerDisplayName?.takeIf { it.isNotBlank() })
                ?: TranscriptFormat.speakerDisplay(u.speakerLabel),
            { assignTarget = null }
        )
    }

    // History dialog
    if (showHistory) {
        // Reads the history loaded by the effect above. Until it arrives, or if there is none, the
        // value is null and only the empty message is shown.
        val hist = TranscriptController.historyState.value
        AlertDialog(
            onDismissRequest = { showHistory = false },
            confirmButton = { TextButton(onClick = { showHistory = false }) { Text("关闭") } },
            title = { Text("修改记录") },
            text = {
                if (hist == null) Text("暂无修改记录", fontSize = 14.sp)
                else Column(Modifier.fillMaxWidth().height(400.dp).verticalScroll(rememberScrollState())) {
                    // History entries are listed as received. Each card shows the one-based
                    // sentence number, the version number and the before and after text.
                    if (hist.utteranceRevisions.isEmpty()) Text("还没有修改过任何句子", fontSize = 14.sp)
                    else hist.utteranceRevisions.forEach { ur ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Column(Modifier.padding(10.dp)) {
                                Text("第 ${ur.sequenceNo + 1} 句（revision ${ur.versionNo}）", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Spacer(Modifier.height(4.dp))
                                Text("修改前：${ur.beforeText}", fontSize = 13.sp)
                                Text("修改后：${ur.afterText}", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
            }
        )
    }

    // 重命名对话框：改名只保存在本机（不改服务端），同步显示在录音列表和详情页。
    var showRename by remember { mutableStateOf(false) }
    // Seeded with the current title when the rename button is pressed, and saved trimmed.
    var renameText by remember { mutableStateOf("") }

    // Rename dialog. Saving writes the title to PlaybackPrefs and closes the dialog. Cancelling or
    // dismissing closes it without writing.
    if (showRename) {
        AlertDialog(
            onDismissRequest = { showRename = false },
            title = { Text("重命名") },
            text = {
                Column {
                    Text("改的名字只保存在本机，会同步显示在列表和详情页。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(
                        value = renameText,
                        onValueChange = { renameText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("名称") },
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val name = renameText.trim()
                    if (name.isEmpty()) {
                        // A name that is empty after trimming, such as "   ", is rejected with a
                        // toast, and the dialog stays open.
                        Toast.makeText(context, "名称不能为空", Toast.LENGTH_SHORT).show()
                        return@TextButton
                    }
                    PlaybackPrefs.setSessionTitle(context, sessionId, name)
                    showRename = false
                    Toast.makeText(context, "已重命名", Toast.LENGTH_SHORT).show()
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showRename = false }) { Text("取消") } }
        )
    }

    // 默认标题（本地时间）作兜底，本地有自定义名则优先显示。
    val defaultTitle = TranscriptFormat.formatSessionTime(state?.sessionStartedAtMs ?: 0L).ifBlank { sessionId.take(8) }
    // Read from PlaybackPrefs on every recomposition. After a rename, setting showRename to false
    // recomposes the screen and the new name appears here. When state is still null, the default
    // title is built from time 0.
    val title = PlaybackPrefs.sessionTitle(context, sessionId) ?: defaultTitle

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
            // The rename field starts with the title currently shown, which is either the custom
            // name or the default title.
            TextButton(onClick = { renameText = title; showRename = true }) { Text("改名") }
            // A manual reload that passes a null focus, unlike the polling loop, which passes
            // focusSequenceNo.
            TextButton(onClick = {
                scope.launch { TranscriptController.openSession(context, sessionId, null) }
            }) { Text("刷新") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = { showHistory = true }) { Text("修改记录") }
            // Flips showDiff, which SentenceRow uses to show the original text beside revised
            // sentences.
            TextButton(onClick = { showDiff = !showDiff }) { Text(if (showDiff) "对比：开" else "对比") }
            // Joins every sentence's displayText with newlines. A null text becomes an empty line.
            // With no state loaded, an empty string is copied. For example, sentences "a", null,
            // "c" copy as "a\n\nc".
            TextButton(onClick = {
                // 复制全文到剪贴板。
                val text = state?.sentences?.joinToString("\n") { it.displayText ?: "" }.orEmpty()
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("transcript", text))
                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            }) { Text("复制") }
        }
        Spacer(Modifier.height(4.dp))
        // Arguments are positional and map in order to onTogglePause, onStop, onSpeed and
        // onSpeedPreview. Slider drags call previewSpeed, and the end of a drag calls setSpeed.
        TranscriptPlayerBar(
            playerState,
            sessionId,
            { TranscriptPlayerController.togglePause(context) },
            { TranscriptPlayerController.stop() },
            { TranscriptPlayerController.setSpeed(it) },
            { TranscriptPlayerController.previewSpeed(it) }
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = localQuery,
            onValueChange = { localQuery = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜索本次转写") },
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        // Falls back to an empty list while state is null, so the AI card gets no sentences and
        // hides its organize button.
        val sentences = state?.sentences ?: emptyList()
        AiOrganizeCard(context, sessionId, sentences) { utteranceId ->
            scope.launch {
                TranscriptController.openSession(context, sessionId, state?.focusSequenceNo)
            }
            Toast.makeText(context, utteranceId, Toast.LENGTH_SHORT).show()
        }
        Spacer(Modifier.height(8.dp))

        val s = state
        // Order: loading, then an error with no sentences, then "PROCESSING", "FAILED", and any
        // other non-"COMPLETED" state with no sentences. Everything else, including "COMPLETED"
        // with no sentences, reaches the list branch.
        when {
            s == null || s.loading -> Text("加载中…", fontSize = 14.sp)
            s.error != null && s.sentences.isEmpty() ->
                Text("加载失败：${s.error}", color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            s.transcriptState == "PROCESSING" && s.sentences.isEmpty() ->
                Text("转写中，请稍候…（每 30 秒自动刷新）", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
            s.transcriptState == "FAILED" && s.sentences.isEmpty() ->
                Text("转写失败，返回列表点击“重试”", color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            s.transcriptState != "COMPLETED" && s.sentences.isEmpty() ->
                Text("暂无转写（录音上传后自动生成）", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            else -> {
                // 有错误但仍有句子时，提示当前显示的是上次缓存。
                if (s.error != null) {
                    Text("服务器暂不可用，显示上次缓存（${s.error}）", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                    Spacer(Modifier.height(4.dp))
                }
                // The model line appears only when modelName is non-null.
                s.modelName?.let { Text("模型：$it", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp); Spacer(Modifier.height(4.dp)) }
                // The edit callback seeds editText with that sentence's current displayText (or ""
                // if it is not found) and then opens the dialog. The assign callback stores the
                // whole utterance for AssignSpeakerDialog.
                TranscriptSentenceList(
                    sessionId = sessionId,
                    sentences = s.sentences,
                    segments = s.segments,
                    focusSequenceNo = s.focusSequenceNo,
                    localQuery = localQuery,
                    showDiff = showDiff,
                    onEdit = { seq ->
                        editText = s.sentences.firstOrNull { it.sequenceNo == seq }?.displayText ?: ""
                        editingSequenceNo = seq
                    },
                    onAssignSpeaker = { utt ->
                        assignTarget = utt
                    }
                )
            }
        }
    }
}


// Player bar: a card with the pause and stop buttons, the speed text,
// the speed slider and the notice or hint text.
@Composable
private fun TranscriptPlayerBar(
    playerState: TranscriptPlayerController.PlayerUiState,
    sessionId: String,
    onTogglePause: () -> Unit,
    onStop: () -> Unit,
    onSpeed: (Float) -> Unit,
    onSpeedPreview: (Float) -> Unit,
) {
    // The controls only work for the session that is currently playing.
    val active = playerState.sessionId == sessionId
    // Card with a control row (pause, stop, speed text), a speed slider, and either the player's
    // notice or a usage hint.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label reads "继续" only when this session is active and paused. Otherwise it
                // reads "暂停", including when the button is disabled.
                Button(onClick = onTogglePause, enabled = active) {
                    Text(if (active && playerState.paused) "继续" else "暂停")
                }
                Spacer(Modifier.width(8.dp))
                Button(onClick = onStop, enabled = active) {
                    Text("停止")
                }
                Spacer(Modifier.weight(1f))
                // The speed text is shown even when the bar is inactive, so it shows the player's
                // last speed for any session.
                Text(
                    "倍速 " + TranscriptFormat.speedText(playerState.speed),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The thumb position comes from playerState.speed, so it moves only as that state
            // changes. Each drag step is sent to onSpeedPreview within 0.5x to 3x.
            Slider(
                value = playerState.speed,
                onValueChange = onSpeedPreview,
                enabled = active,
                valueRange = 0.5f..3f,
                // Commits the previewed speed once the drag ends.
                onValueChangeFinished = remember(onSpeed, playerState) { { onSpeed(playerState.speed) } },
            )
            // The notice appears only for the active session, in the error colour. An inactive bar
            // shows the hint instead.
            if (active && playerState.notice != null) {
                Text(
                    playerState.notice!!,
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                )
            }
            if (!active) {
                Text(
                    "点任意一句播放（0.5x~3x 倍速）；长按句子复制；点“✎ 修改这句话”改错字",
                    modifier = Modifier.padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }
}


/**
 * One sentence card. A tap calls onClick and a long press calls onLongClick. Below the text, two
 * small buttons start editing and speaker assignment.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun SentenceRow(
    entity: UtteranceCacheEntity,
    highlighted: Boolean,
    focus: Boolean,
    showDiff: Boolean,
    query: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onEdit: () -> Unit,
    onAssignSpeaker: () -> Unit
) {
    // If both flags are true, highlighted wins over focus. Rows with neither flag use a
    // translucent surface variant.
    val bg = when {
        highlighted -> MaterialTheme.colorScheme.primaryContainer
        focus -> MaterialTheme.colorScheme.tertiaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick
            ),
        colors = CardDefaults.cardColors(containerColor = bg)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The start and end offsets are formatted separately and joined by " ~ ".
                Text(
                    text = TranscriptFormat.formatTimeMs(entity.startOffsetMs) + " ~ " +
                            TranscriptFormat.formatTimeMs(entity.endOffsetMs),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // A non-blank display name wins. Otherwise the formatted speaker label is used,
                // and if that is empty no speaker text is drawn.
                val speakerDisplay = entity.speakerDisplayName?.takeIf { it.isNotBlank() }
                    ?: TranscriptFormat.speakerDisplay(entity.speakerLabel)
                if (speakerDisplay.isNotEmpty()) {
                    Text(
                        text = speakerDisplay,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp
                    )
                }
                // The emotion is drawn only when emotionDisplay returns non-empty text.
                val emotion = TranscriptFormat.emotionDisplay(entity.emotion)
                if (emotion.isNotEmpty()) {
                    Text(
                        text = emotion,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
                // The badge depends only on the revised flag, whether or not the diff view is on.
                if (entity.revised) {
                    Text(
                        text = "已修改",
                        color = MaterialTheme.colorScheme.tertiary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // The diff layout needs all three: diff mode on, the revised flag set, and text
            // different from displayText. It draws the original struck through, then the revised
            // text with an empty query, so no search match is highlighted in diff mode.
            if (showDiff && entity.revised && entity.text != entity.displayText) {
                Text(
                    text = "原文：${entity.text}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    textDecoration = TextDecoration.LineThrough
                )
                Spacer(modifier = Modifier.height(2.dp))
                HighlightedText(
                    text = "修改后：${entity.displayText}",
                    query = "",
                    fontSize = 15.sp,
                    color = MaterialTheme.colorScheme.primary
                )
            } else {
                // Highlighted rows draw their text in the primary colour, and the search query is
                // highlighted within it.
                val textColor = if (highlighted)
                    MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                HighlightedText(
                    text = entity.displayText,
                    query = query,
                    fontSize = 16.sp,
                    color = textColor
                )
            }
            Spacer(modifier = Modifier.height(2.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons only call back. The caller decides which dialog to open.
                TextButton(onClick = onEdit, modifier = Modifier.padding(0.dp)) {
                    Text("修改", fontSize = 11.sp)
                }
                TextButton(onClick = onAssignSpeaker, modifier = Modifier.padding(0.dp)) {
                    Text("指定说话人", fontSize = 11.sp)
                }
            }
        }
    }
}


// Draws a text with the range matching the query shown in bold, in the primary colour
// on a primary-container background.

@Composable
private fun HighlightedText(
    text: String,
    query: String,
    fontSize: TextUnit = 14.sp,
    color: Color = MaterialTheme.colorScheme.onSurface
) {
    // Uses the theme's primary and primary-container colours for the match, so highlighting
    // follows the current colour scheme.
    val matchColor = MaterialTheme.colorScheme.primary
    val matchBg = MaterialTheme.colorScheme.primaryContainer
    // Keyed on every input, so the annotated string is rebuilt only when the text, query or
    // colours change.
    val annotated = remember(text, query, color, matchColor, matchBg) {
        buildAnnotatedString {
            withStyle(SpanStyle(color = color)) { append(text) }
            // matchRange returns an inclusive range and addStyle takes an exclusive end, hence the
            // +1. For example, range 2..4 styles characters 2, 3 and 4. A null range leaves the
            // text in its base colour only, and at most one range is styled.
            val range = TranscriptFormat.matchRange(text, query)
            if (range != null) {
                addStyle(
                    SpanStyle(color = matchColor, fontWeight = FontWeight.Bold, background = matchBg),
                    range.first, range.last + 1
                )
            }
        }
    }
    Text(text = annotated, fontSize = fontSize)
}


/**
 * AI 整理卡片：进入页面时加载本段（sessionId）的整理结果并展示。
 *
 * 头部提供折叠/展开，以及有句子时的“整理本段”按钮；条目可进入编辑弹窗修改。
 */
@Composable
fun AiOrganizeCard(
    context: Context,
    sessionId: String,
    sentences: List<UtteranceCacheEntity>,
    onJumpToUtterance: (uttId: String) -> Unit,
) {
    // Organize and feedback calls run in this scope and are cancelled if the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    val s by remember { TranscriptController.aiContentsState }
    // Starts expanded, so loaded results are visible without a tap.
    var expanded by remember { mutableStateOf(true) }
    // 正在编辑的条目；null=未在编辑。
    var editing by remember { mutableStateOf<ContentItemDto?>(null) }
    var editText by remember { mutableStateOf("") }
    // 整理进行中，期间禁用“整理本段”按钮
    var busy by remember { mutableStateOf(false) }

    // sessionId 变化时重新加载本段的 AI 整理结果
    LaunchedEffect(sessionId) {
        // Keyed on sessionId, so results are loaded once per session, not on every recomposition.
        TranscriptController.loadAiContents(context, sessionId)
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "AI 整理", fontWeight = FontWeight.Bold, fontSize = 15.sp,
                )
                Spacer(Modifier.weight(1f))
                // 折叠/展开
                TextButton(onClick = { expanded = !expanded }) {
                    Text(if (expanded) "收起" else "展开")
                }
                // 手动整理本段
                if (sentences.isNotEmpty()) {
                    // Shown only when the session has sentences. It sends every current utterance
                    // id to runManualOrganize.
                    TextButton(
                        onClick = {
                            scope.launch {
                                // busy is set inside the coroutine and cleared in finally, so the
                                // button is enabled again even if the call throws or is cancelled.
                                busy = true
                                try {
                                    TranscriptController.runManualOrganize(context, sessionId, sentences.map { it.utteranceId })
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy,
                    ) { Text(if (busy) "整理中…" else "整理本段") }
                }
            }
            if (expanded) {
                // Order: missing or loading, an error with no items, no items without error, then
                // the item list.
                if (s == null || s?.loading == true) {
                    Text("加载中…", fontSize = 13.sp)
                } else if (s?.error != null && s?.items?.isEmpty() == true) {
                    Text(
                        "加载失败：${s?.error}",
                        color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
                    )
                } else if (s?.items?.isEmpty() == true) {
                    Text(
                        "还没有 AI 整理结果。点击右上角“整理本段”，或等待每 30 分钟自动整理。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                    )
                } else {
                    // A null item list becomes empty. Feedback from a row is sent with a null
                    // revision turned into an empty string.
                    AiItemsList(
                        items = s?.items.orEmpty(),
                        onJump = onJumpToUtterance,
                        onEdit = { editing = it },
                        onFeedback = { item, action, revision ->
                            scope.launch {
                                submitContentFeedback(context, item, action, revision.orEmpty(), sessionId)
                            }
                        },
                    )
                }
            }
        }
    }

    // 编辑弹窗
    editing?.let { item ->
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton(onClick = {
                    val txt = editText.trim()
                    if (txt.isEmpty()) {
                        // Text that is blank after trimming is rejected, and the dialog stays
                        // open.
                        Toast.makeText(context, "内容不能为空", Toast.LENGTH_SHORT).show()
                        return@TextButton
                    }
                    scope.launch {
                        // Sends an "EDIT" action with the trimmed text. The dialog closes only
                        // after the call returns.
                        submitContentFeedback(context, item, "EDIT", txt, sessionId)
                        editing = null
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("取消") } },
            title = { Text("编辑") },
            text = {
                Column {
                    // The item's title sits above the field for context. The field itself edits
                    // editText.
                    Text(
                        item.title,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(
                        value = editText,
                        onValueChange = { editText = it },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 2,
                    )
                }
            },
        )
    }
}


// Lists AI items grouped by type, each non-empty group under a localized heading.
@Composable
private fun AiItemsList(
    items: List<ContentItemDto>,
    onJump: (String) -> Unit,
    onEdit: (ContentItemDto) -> Unit,
    onFeedback: (ContentItemDto, String, String?) -> Unit,
) {
    // groupBy keeps the order in which each type first appears in items, so the section order
    // follows the server's order.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        items.groupBy { it.type }.forEach { (type, group) ->
            if (group.isNotEmpty()) {
                // Known types get a localized heading. Any other type string is shown as is.
                val title = when (type) {
                    "SUMMARY" -> "摘要"
                    "TASK" -> "待办"
                    "EVENT" -> "日程"
                    "PROMISE" -> "承诺"
                    "QUESTION" -> "问题"
                    "DECISION" -> "决定"
                    "IDEA" -> "灵感"
                    "EMOTION" -> "情绪概览"
                    "TAG" -> "标签"
                    else -> type
                }
                Text(text = title, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Items keep their original relative order inside each group.
                group.forEach { item -> AiItemRow(item, onJump, onEdit, onFeedback) }
            }
        }
    }
}


// Draws one AI-extracted item: its emoji, title, metadata line, tag chips, emotion summary
// and action buttons.
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun AiItemRow(
    item: ContentItemDto,
    onJump: (String) -> Unit,
    onEdit: (ContentItemDto) -> Unit,
    onFeedback: (ContentItemDto, String, String?) -> Unit,
) {
    // Each known type has its own emoji. Unknown types get a plain bullet.
    val icon = when (item.type) {
        "EMOTION" -> "🎭"
        "TAG" -> "🏷"
        "SUMMARY" -> "📝"
        "TASK" -> "✅"
        "PROMISE" -> "🤝"
        "EVENT" -> "📅"
        "IDEA" -> "💡"
        "DECISION" -> "🧭"
        "QUESTION" -> "❓"
        else -> "•"
    }
    // Tapping the row jumps to the first anchor's utterance. With no anchors, or a blank id, the
    // tap does nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable {
                val utt = item.anchors.firstOrNull()?.utteranceId
                if (!utt.isNullOrBlank()) onJump(utt)
            },
        verticalAlignment = Alignment.Top,
    ) {
        Text(icon, fontSize = 14.sp)
        Spacer(Modifier.width(6.dp))
        Column(Modifier.weight(1f)) {
            // Summaries use normal weight so they read as body text. Other types use medium weight
            // as headings.
            Text(
                item.title,
                fontSize = 13.sp,
                fontWeight = if (item.type == "SUMMARY") FontWeight.Normal else FontWeight.Medium,
            )
            // Built from optional parts: the event time, a duplicate note, and a note for the
            // "CONFIRMED" or "CANCELLED" state. For example, an event with a start time in state
            // "CONFIRMED" shows the time followed by " · 已确认".
            val sub = buildString {
                item.eventStartAt?.let { append(AiFormat.time(it)) }
                if (item.duplicateOf != null) append(" · 与已有条目重复")
                if (item.state == "CONFIRMED") append(" · 已确认")
                if (item.state == "CANCELLED") append(" · 已忽略")
            }
            // Nothing is drawn when no part was added.
            if (sub.isNotBlank()) {
                Text(sub, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (item.type == "TAG") {
                // The body is parsed once per distinct body string, and no chips are drawn if no
                // tags are found.
                val tags = remember(item.body) { AiBodyParser.parseTags(item.body) }
                if (tags.isNotEmpty()) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        tags.forEach { tag ->
                            Surface(
                                color = MaterialTheme.colorScheme.secondaryContainer,
                                shape = MaterialTheme.shapes.small,
                            ) {
                                Text(
                                    tag,
                                    fontSize = 11.sp,
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                )
                            }
                        }
                    }
                }
            }
            if (item.type == "EMOTION") {
                // When parseEmotion returns null, nothing is drawn for the emotion details.
                remember(item.body) { AiBodyParser.parseEmotion(item.body) }?.let { emo ->
                    Text("整体情绪：${emo.overall}", fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    emo.highlights.forEach { h ->
                        Text("· $h", fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // 操作行：采纳 / 忽略 / 编辑（仅对可行动条目）
            val actionable = item.type !in setOf("SUMMARY", "TAG", "EMOTION")
            // Adopt and ignore send null as the revision. Edit opens the dialog held by
            // AiOrganizeCard.
            if (actionable) {
                Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                    TextButton(
                        onClick = { onFeedback(item, "ADOPT", null) },
                        contentPadding = PaddingValues(4.dp),
                    ) { Text("采纳", fontSize = 11.sp) }
                    TextButton(
                        onClick = { onFeedback(item, "IGNORE", null) },
                        contentPadding = PaddingValues(4.dp),
                    ) { Text("忽略", fontSize = 11.sp) }
                    TextButton(
                        onClick = { onEdit(item) },
                        contentPadding = PaddingValues(4.dp),
                    ) { Text("编辑", fontSize = 11.sp) }
                }
            }
        }
    }
}


// Journal screen: back button, generate button, title, and the journal card or its loading and error text.
@Composable
fun JournalScreen(onBack: () -> Unit) {
    // Loads the journal once on entry and lets the user generate today's journal. Below the
    // header, the state decides what is shown: loading, error, empty hint, or the journal card.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by remember { TranscriptController.journalState }
    var generating by remember { mutableStateOf(false) }

    // The Unit key loads only once per entry into composition, with no polling.
    LaunchedEffect(Unit) { TranscriptController.loadJournal(context) }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← 返回") }
            Spacer(Modifier.weight(1f))
            // generating is set before the coroutine starts, so the button disables on the same
            // click. It is re-enabled after generateJournal returns.
            TextButton(
                onClick = {
                    generating = true
                    scope.launch {
                        TranscriptController.generateJournal(context)
                        generating = false
                    }
                },
                enabled = !generating,
            ) {
                Text(if (generating) "生成中…" else "生成今天的日记")
            }
        }
        Text("日记", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))

        val s = state
        // When a journal exists, it is shown even if an error is also set. The error text appears
        // only when there is no journal.
        when {
            s == null || s.loading -> Text("加载中…", fontSize = 14.sp)
            s.journal == null -> {
                if (s.error != null) {
                    Text("加载失败：${s.error}", color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
                } else {
                    Text(
                        "还没有日记。今天整理过的内容，每晚 23:00 会自动生成日记，也可以点右上角手动生成。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
                    )
                }
            }
            else -> {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        // The mood line and the highlights section each appear only when their
                        // data is non-blank or non-empty.
                        Text(s.journal.journal, fontSize = 15.sp, lineHeight = 24.sp)
                        if (s.journal.moodSummary.isNotBlank()) {
                            Spacer(Modifier.height(10.dp))
                            Text("心情：${s.journal.moodSummary}", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                        }
                        if (s.journal.highlights.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            Text("亮点", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            for (h in s.journal.highlights) {
                                Text("· $h", fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
