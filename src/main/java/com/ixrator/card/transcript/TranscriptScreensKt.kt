/*
 * Backs the transcript detail screen with thin MutableState getters and setters,
 * coroutine-launched rename and jump tasks, and an export that writes a session's sentences to a
 * text file and hands it to a share chooser through a FileProvider URI. The sentence list
 * composable filters sentences by a local query and interleaves gap rows from
 * TranscriptFormat.findGaps. It scrolls to the player's current sentence when this session is
 * playing, and otherwise to a focus sequence number. Tapping a row starts playback through
 * TranscriptPlayerController at the sentence's index in the unfiltered list. JournalSummaryScreen
 * copies TranscriptController's journal state into local state, and reloads it after each generate
 * attempt.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.ixrator.card.transcript

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.ixrator.card.PlaybackPrefs
import com.ixrator.card.db.UtteranceCacheEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadConfig
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.ixrator.card.ui2.copySentenceText
import com.ixrator.card.ui4.JournalCard4
import androidx.compose.ui.unit.sp

// State readers and writers used by the transcript detail screen, its rename, export and
// jump-to-utterance actions, and the share helper that writes and sends an export file.

private suspend fun detailRenameTask(context: Context, sessionId: String, title: String) {
    // A blank title reads back as none, so the session shows its default title again.
    PlaybackPrefs.setSessionTitle(context, sessionId, title)
}

/**
 * Resolves the sequence number to an absolute start time only while the player's loaded session is
 * this one; otherwise the timeline belongs to another session and the jump is dropped. For
 * example, seq 7 with a timeline entry whose sequenceNo is 7 and absoluteStartMs is 125000 seeks
 * to 125000.
 */
private suspend fun detailJumpTask(context: Context, sessionId: String, seq: Int) {
    val ms = TranscriptPlayerController.timeline.takeIf { TranscriptPlayerController.state.value.sessionId == sessionId }
        ?.firstOrNull { it.sequenceNo == seq }?.absoluteStartMs
    // A sequence missing from the timeline leaves playback where it is, with no message.
    if (ms != null) TranscriptPlayerController.seekToPosition(context, ms)
}

/**
 * Each accessor from here down only reads or writes value, so callers can pass the hoisted holder
 * around without touching state directly.
 */
private fun detailStateOf(state: MutableState<TranscriptController.DetailUiState?>): TranscriptController.DetailUiState? = state.value
private fun playerStateOf(state: MutableState<TranscriptPlayerController.PlayerUiState>): TranscriptPlayerController.PlayerUiState = state.value
private fun showHistoryOf(state: MutableState<Boolean>): Boolean = state.value
private fun setShowHistory(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun showDiffOf(state: MutableState<Boolean>): Boolean = state.value
private fun setShowDiff(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun editingSequenceNoOf(state: MutableState<Int?>): Int? = state.value
internal fun setEditingSequenceNo(state: MutableState<Int?>, value: Int?) { state.value = value }
internal fun editTextOf(state: MutableState<String>): String = state.value
private fun setEditText(state: MutableState<String>, value: String) { state.value = value }
private fun localQueryOf(state: MutableState<String>): String = state.value
private fun setLocalQuery(state: MutableState<String>, value: String) { state.value = value }
private fun assignTargetOf(state: MutableState<UtteranceCacheEntity?>): UtteranceCacheEntity? = state.value
private fun setAssignTarget(state: MutableState<UtteranceCacheEntity?>, value: UtteranceCacheEntity?) { state.value = value }
private fun renameDialogOf(state: MutableState<Boolean>): Boolean = state.value
private fun setRenameDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun renameInputOf(state: MutableState<String>): String = state.value
private fun setRenameInput(state: MutableState<String>, value: String) { state.value = value }

/**
 * Prefills the input with the title currently shown before opening the dialog, so the user edits
 * the existing name instead of starting from empty.
 */
private fun openRenameDialog(
    displayTitle: String,
    renameInput: MutableState<String>,
    renameDialog: MutableState<Boolean>,
) {
    setRenameInput(renameInput, displayTitle)
    setRenameDialog(renameDialog, true)
}

private fun launchDetailRename(scope: CoroutineScope, context: Context, sessionId: String, title: String) {
    // The launch returns at once, so the caller gets no completion signal or result from the save.
    scope.launch { detailRenameTask(context, sessionId, title) }
}

private fun exportSentences(context: Context, state: MutableState<TranscriptController.DetailUiState?>) {
    // Nothing is written or shared until detail state has loaded and holds at least one sentence,
    // so an empty export file is never produced.
    val d = detailStateOf(state) ?: return
    if (d.sentences.isEmpty()) return
    shareExport(context, "手机录音卡转写 ${TranscriptFormat.formatSessionTime(d.sessionStartedAtMs)}", d.sentences)
}

private fun onUtteranceClick(
    scope: CoroutineScope,
    context: Context,
    state: MutableState<TranscriptController.DetailUiState?>,
    sessionId: String,
    utteranceId: String,
) {
    // Maps the tapped utterance id to its sequence number in the loaded detail state. A null state
    // or an unknown id shows a short toast instead of jumping.
    val cur = detailStateOf(state)
    val seq = cur?.sentences?.firstOrNull { it.utteranceId == utteranceId }?.sequenceNo
    if (seq != null) {
        scope.launch { detailJumpTask(context, sessionId, seq) }
    } else {
        Toast.makeText(context, "未找到对应句子", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Each export goes into filesDir/exports under a millisecond timestamp name, so repeated exports
 * do not overwrite each other; nothing in this function deletes the older files.
 */
private fun shareExport(context: Context, title: String, sentences: List<UtteranceCacheEntity>) {
    try {
        val text = TranscriptFormat.buildExportText(title, sentences)
        val dir = File(context.filesDir, "exports").apply { mkdirs() }
        val file = File(dir, "transcript-${System.currentTimeMillis()}.txt")
        file.writeText(text, Charsets.UTF_8)
        // The authority must match a FileProvider registered as packageName plus ".fileprovider"
        // whose paths cover filesDir/exports; otherwise getUriForFile throws
        // IllegalArgumentException, which the catch below turns into the failure toast.
        val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Only the first 2000 characters go into EXTRA_TEXT for apps that read plain text; the
            // full transcript travels as the attached stream.
            putExtra(Intent.EXTRA_TEXT, text.take(2000))
            // Without this flag the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "导出转写"))
    } catch (e: Exception) {
        // Any failure while formatting, writing or launching the chooser, such as
        // ActivityNotFoundException, ends up here as a toast with the exception message.
        Toast.makeText(context, "导出失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}


// Sentence list: filters the sentences by the local query, builds the gap-aware rows
// and keeps the list scrolled to the current or focused sentence.
@Composable
internal fun TranscriptSentenceList(
    sessionId: String,
    sentences: List<UtteranceCacheEntity>,
    segments: List<SegmentInfo>,
    focusSequenceNo: Int?,
    localQuery: String,
    showDiff: Boolean,
    onEdit: (Int) -> Unit,
    onAssignSpeaker: (UtteranceCacheEntity) -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val listState = rememberLazyListState()
    // Remembers the controller's state holder itself, so every read of player.value in composition
    // and in the effect below follows player changes.
    val player = remember { TranscriptPlayerController.state }
    val baseUrl = UploadConfig.baseUrl(context)
    // A missing token becomes an empty string before it is passed to playFrom.
    val token = TokenStore.token(context).orEmpty()
    // The DTOs mirror the full sentence list, not the filtered one, because playFrom takes an
    // index into the whole session.
    val sentenceDtos = remember(sentences) { sentences.map { it.toSentenceDto() } }

    val filtered = remember(sentences, localQuery) {
        // A blank query returns the same list; otherwise a sentence is kept when either
        // displayText or text contains the query, ignoring case.
        if (localQuery.isBlank()) sentences
        else sentences.filter {
            it.displayText.contains(localQuery, ignoreCase = true)
                || it.text.contains(localQuery, ignoreCase = true)
        }
    }

    // Build rows with synthetic Gap markers between sentences; a gap is placed
    // before the first sentence that starts at or after the gap's start.
    val rows = remember(filtered) {
        // Gaps are computed over the filtered list, so changing the query can change which gaps
        // appear.
        val gaps = TranscriptFormat.findGaps(filtered.map { it.toSentenceDto() })
        val items = mutableListOf<TranscriptRowItem>()
        var gapIdx = 0
        for (s in filtered) {
            // This is a merge walk that expects both gaps and sentences in ascending start order.
            // With gaps at 5000 and 20000 and sentences at 0, 10000 and 30000, the rows become S0,
            // Gap5000, S10000, Gap20000, S30000.
            while (gapIdx < gaps.size && gaps[gapIdx].startMs <= s.startOffsetMs) {
                items += TranscriptRowItem.Gap(gaps[gapIdx]); gapIdx++
            }
            items += TranscriptRowItem.Sentence(s)
        }
        // Gaps that start after the last sentence's start are appended after it.
        while (gapIdx < gaps.size) {
            items += TranscriptRowItem.Gap(gaps[gapIdx]); gapIdx++
        }
        items
    }

    // Maps a sequence number to its row position, which is shifted by any gap rows before it.
    // Sentences removed by the filter have no entry.
    val rowIndexOfSentence: Map<Int, Int> = remember(rows) {
        buildMap {
            rows.forEachIndexed { i, r -> if (r is TranscriptRowItem.Sentence) put(r.entity.sequenceNo, i) }
        }
    }

    // The effect restarts only on these three keys, so a query change by itself does not trigger a
    // new scroll.
    LaunchedEffect(player.value.sessionId, player.value.currentSentenceIndex, focusSequenceNo) {
        val playerSeq = player.value.currentSentenceIndex
        // The player's position wins only when this session is loaded and the index is not
        // negative. For example, with the player on another session at index 3 and focus 12, the
        // list scrolls to the row for 12.
        val targetSeq = if (player.value.sessionId == sessionId && playerSeq >= 0) playerSeq
            else focusSequenceNo
        // A target that is null, or whose sentence was filtered out, leaves the scroll position
        // alone.
        val rowIdx = targetSeq?.let { rowIndexOfSentence[it] } ?: return@LaunchedEffect
        listState.animateScrollToItem(rowIdx)
    }

    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
        // The "s" and "g" prefixes keep sentence and gap keys apart. LazyColumn throws on
        // duplicate keys, so sequence numbers and gap starts must each be unique.
        items(
            count = rows.size,
            key = { i ->
                when (val r = rows[i]) {
                    is TranscriptRowItem.Sentence -> "s${r.entity.sequenceNo}"
                    is TranscriptRowItem.Gap -> "g${r.gap.startMs}"
                }
            }
        ) { i ->
            when (val row = rows[i]) {
                is TranscriptRowItem.Gap -> {
                    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                        Text(TranscriptFormat.gapText(row.gap), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
                is TranscriptRowItem.Sentence -> {
            val s = row.entity
            val isThisSession = player.value.sessionId == sessionId
            // Highlighting compares the player's currentSentenceIndex with the sentence's
            // sequenceNo.
            val isCurrent = isThisSession && player.value.currentSentenceIndex == s.sequenceNo
            val matchesFocus = focusSequenceNo == s.sequenceNo
            SentenceRow(
                entity = s,
                highlighted = isCurrent,
                focus = matchesFocus,
                showDiff = showDiff,
                query = localQuery,
                onClick = {
                    // The player places the sentence in its segment from the session's segments.
                    TranscriptPlayerController.playFrom(
                        context, sessionId, sentences.indexOf(s), sentenceDtos, segments, baseUrl, token
                    )
                },
                onEdit = { onEdit(s.sequenceNo) },
                onLongClick = { clipboard.copySentenceText(s) },
                onAssignSpeaker = { onAssignSpeaker(s) }
            )
                }
            }
        }
    }
}


// The older journal-summary screen: shown under its own name beside JournalScreen.
@Composable
fun JournalSummaryScreen(
    onBack: () -> Unit
) {
    // Local copy of the journal state. It is replaced only after loadJournal finishes, and it
    // keeps its previous value when the controller's state is null.
    var state by remember { mutableStateOf(TranscriptController.JournalUiState()) }
    var generating by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) { TranscriptController.loadJournal(context); state = TranscriptController.journalState.value ?: state }
    Scaffold(
        topBar = { TopAppBar(title = { Text("日记摘要") }, navigationIcon = { TextButton(onClick = onBack) { Text("返回") } }) }
    ) { innerPadding ->
        if (!state.isPro) {
            // Without PRO only this notice is shown, so the generate button and the journal lists
            // never appear.
            Text("日记摘要为 PRO 功能", Modifier.padding(innerPadding))
            return@Scaffold
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(innerPadding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Button(
                    onClick = {
                        // Regenerates today's journal, then reloads the list
                        scope.launch {
                            generating = true
                            // check turns a false result into an IllegalStateException carrying
                            // the controller's error or a fallback text, so both a false return
                            // and a thrown exception reach the onFailure toast.
                            runCatching { check(TranscriptController.generateJournal(context)) { TranscriptController.journalState.value?.error ?: "生成失败" } }
                                .onSuccess { Toast.makeText(context, "今日日记已生成", Toast.LENGTH_SHORT).show() }
                                .onFailure { Toast.makeText(context, it.message ?: "生成失败", Toast.LENGTH_SHORT).show() }
                            // The flag is cleared after either outcome, which re-enables the
                            // button before the reload runs.
                            generating = false
                            TranscriptController.loadJournal(context); state = TranscriptController.journalState.value ?: state
                        }
                    },
                    enabled = !generating,
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "生成今日日记" }
                ) { Text(if (generating) "生成中…" else "生成今日日记") }
            }
            item { Text("今天", color = Color(0xFFFF9800), style = MaterialTheme.typography.titleMedium) }
            // Each list is keyed by day id, so duplicate ids would make LazyColumn throw. The
            // empty click lambda leaves the cards without a click action here.
            if (state.today.isEmpty()) item { Card { Text("今天暂无日记摘要。", modifier = Modifier.padding(16.dp)) } }
            else items(state.today, key = { it.id }) { day -> JournalCard4(day) {} }
            if (state.history.isNotEmpty()) {
                item { Text("历史记录", style = MaterialTheme.typography.titleMedium) }
                items(state.history, key = { it.id }) { day -> JournalCard4(day) {} }
            }
        }
    }
}
