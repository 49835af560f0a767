package com.ixrator.card.ui2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptPlayerController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DetailPage(
    sessionId: String,
    cfg: AppConfig,
    token: String,
    onBack: () -> Unit,
    onOpenSpeaker: (String) -> Unit,
    utteranceCache: UtteranceCacheRepository,
    onSessionChanged: () -> Unit = {},
) {
    // Keyed on sessionId, so switching sessions builds new controllers. Every other remembered
    // value here is keyed the same way and resets with them.
    val controller = remember(sessionId) {
        TranscriptController(sessionId, cfg, token)
    }
    val player = remember(sessionId) {
        TranscriptPlayerController(cfg, token)
    }
    val aiController = remember(sessionId) {
        GeneratedContentsController(cfg, token)
    }

    val state by controller.state.collectAsState()
    val playerState by player.state.collectAsState()
    val aiState by aiController.state.collectAsState()
    // -1 means no segment is selected.
    var selectedSegmentIdx by remember(sessionId) { mutableStateOf(-1) }

    var editingSequenceNo by remember(sessionId) { mutableStateOf<Int?>(null) }
    var editText by remember(sessionId) { mutableStateOf("") }
    var isAssigningGlobally by remember(sessionId) { mutableStateOf(false) }
    var localQuery by remember(sessionId) { mutableStateOf("") }
    var assignTarget by remember(sessionId) { mutableStateOf<UtteranceCacheEntity?>(null) }
    var renameDialog by remember(sessionId) { mutableStateOf(false) }
    var renameInput by remember(sessionId) { mutableStateOf("") }
    var exportDialog by remember(sessionId) { mutableStateOf(false) }
    var aiEditing by remember(sessionId) { mutableStateOf<ContentItemDto?>(null) }
    var aiEditText by remember(sessionId) { mutableStateOf("") }
    var busy by remember(sessionId) { mutableStateOf(false) }
    var showHistory by remember(sessionId) { mutableStateOf(false) }
    var showDiff by remember(sessionId) { mutableStateOf(true) }
    val dtos = state.sentences
    val speakerRootChanged by controller.speakerRootChanged.collectAsState()
    val playbackNotice by player.notice.collectAsState()

    val transcriptSegs = remember(dtos) { buildTranscriptGapSegs(dtos) }
    val highlightOn = remember(dtos) {
        canHighlight(
            segmentCount = transcriptSegs.size,
            sentenceCount = dtos.size,
            ratioThreshold = VOICE_HIGHLIGHT_RATIO_MAX
        )
    }
    // Read once per change of player, audio URL or playback status, not on every position tick.
    // The highlight effect below therefore follows status changes, while each row's highlight uses
    // the live positionMs.
    val playbackMs = remember(player, state.audioUrl, playerState.status) {
        player.currentMillis()
    }

    // When highlighting is not allowed the selection is reset to -1 (none). A position of 0 or
    // less leaves the previous selection unchanged.
    LaunchedEffect(dtos, playbackMs) {
        if (!canHighlight(transcriptSegs.size, dtos.size, VOICE_HIGHLIGHT_RATIO_MAX)) {
            selectedSegmentIdx = -1
            return@LaunchedEffect
        }
        if (playbackMs <= 0L) return@LaunchedEffect
        selectedSegmentIdx = selectVoiceSegIdx(playbackMs, transcriptSegs)
    }

    LaunchedEffect(sessionId) {
        controller.load()
    }

    LaunchedEffect(sessionId) {
        aiController.load()
    }

    // A blank title does not overwrite the rename input.
    LaunchedEffect(sessionId, state.title) {
        val t = state.title.trim()
        if (t.isNotEmpty()) renameInput = t
    }

    LaunchedEffect(sessionId) { controller.loadSummary() }

    // Reloads only when the flag is true. It also disables the rename confirm button below.
    LaunchedEffect(sessionId, speakerRootChanged) {
        if (speakerRootChanged) controller.load()
    }

    // Runs as well as the summary load on open, so the summary reloads each time the sentence
    // count changes to a non-zero value.
    LaunchedEffect(dtos.size) {
        if (dtos.isNotEmpty()) controller.loadSummary()
    }

    LaunchedEffect(sessionId, selectedSegmentIdx, highlightOn) {
        if (highlightOn) visibilityDbg(
            sessionId = sessionId,
            note = "scrollEffect selectedSegmentIdx=$selectedSegmentIdx dtosSize=${dtos.size}",
            dtos = dtos
        )
    }

    LaunchedEffect(sessionId, state.audioUrl) {
        controller.resolveAudioUrl()
    }

    // Hides the diff view, waits NETWORK_TOAST_MS, then reports the notice as an error unless the
    // same text is already the error. Clearing the notice afterwards lets an identical later
    // message change the key and run this again. A new notice during the delay cancels this run,
    // so the earlier one is never reported.
    LaunchedEffect(playbackNotice) {
        val msg = playbackNotice?.trim()
        if (msg.isNullOrEmpty()) return@LaunchedEffect
        showDiff = false
        delay(NETWORK_TOAST_MS)
        if (controller.state.value.error?.trim() != msg) controller.reportError(msg)
        player.clearNotice()
    }

    // Releases the player when the session changes or the page leaves composition.
    DisposableEffect(sessionId) {
        onDispose { player.release() }
    }

    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    val baseUrl = cfg.baseUrl
    val displayTitle = state.title.trim()
    val speakersState by controller.speakers.collectAsState()
    val rows = remember(state.sentences, localQuery, speakersState) {
        var list = state.sentences
        // Trimmed and lowercased, so "ME " matches "me". Only the lane keywords filter. Any other
        // text keeps every row and is passed to each row as the query.
        val laneFilter = localQuery.trim().lowercase()
        if (laneFilter.isNotEmpty()) {
            list = list.filter {
                val lane = laneTranscript(it.speakerAssignMemo, it.speakerLabel, speakersState)
                when (laneFilter) {
                    "me", "나" -> lane == Ui2TranscriptLane.ME
                    "other", "상대" -> lane == Ui2TranscriptLane.OTHER
                    else -> true
                }
            }
        }
        // Gaps are injected after filtering, so they are computed over the visible sentences only.
        injectVoiceGaps(list.map { it.toCacheEntity() })
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Ui2Theme.bg)
    ) {

        LazyColumn(Modifier.fillMaxSize()) {
            item {
                DetailTopBar(
                    title = displayTitle,
                    onBack = onBack,
                    onRename = {
                        renameInput = displayTitle
                        renameDialog = true
                    },
                    onExport = { exportDialog = true },
                    onRefresh = {
                        scope.launch {
                            TranscriptController.refresh(context, sessionId)
                        }
                    },
                )
            }
            item {
                Column {
                    ScriptDetailHeader(state = state, utteranceCount = state.sentences.size)
                    OutlinedTextField(
                        value = localQuery,
                        onValueChange = { localQuery = it },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp),
                        placeholder = { Text("Common.search") },
                    )
                }
            }
            item {
                Column {
                    Ui2SpeakerChipsRow(
                        sentences = dtos,
                        onOpenSpeaker = onOpenSpeaker,
                    )
                    Ui2FindActionsRow(
                        aiState = aiState,
                        busy = busy,
                        onShowHistory = { showHistory = true },
                        onGenerate = { type ->
                            busy = true
                            scope.launch {
                                val item = TranscriptController.generateContent(context, sessionId, type)
                                busy = false
                                if (item != null) {
                                    aiEditing = item
                                    aiEditText = item.bodyText.orEmpty()
                                }
                            }
                        },
                        onViewArtifact = { item ->
                            aiEditing = item
                            aiEditText = item.bodyText.orEmpty()
                        }
                    )
                }
            }
            val d = state
            // Order matters. An error or a transcript state is shown only when there are no
            // sentences, so sentences already loaded stay visible alongside an error. Any state
            // other than PROCESSING, FAILED or COMPLETED is shown as in progress.
            if (d == null || d.loading) {
                item { LoadingBox() }
            } else if (d.error != null && d.sentences.isEmpty()) {
                item {
                    ErrorBox(message = d.error)
                }
            } else if (d.transcriptState == "PROCESSING" && d.sentences.isEmpty()) {
                item { TranscriptPendingOrFailedBox(message = UI2_PROCESSING_IN_PROGRESS) }
            } else if (d.transcriptState == "FAILED" && d.sentences.isEmpty()) {
                item { TranscriptPendingOrFailedBox(message = UI2_TRANSCRIPTION_FAILED) }
            } else if (d.transcriptState != "COMPLETED" && d.sentences.isEmpty()) {
                item { TranscriptPendingOrFailedBox(message = UI2_PROCESSING_IN_PROGRESS) }
            } else {
                // A non-blank query chooses the no-match message, otherwise the no-records
                // message.
                if (rows.isEmpty()) {
                    item {
                        EmptyBox(message = if (localQuery.isNotBlank()) "Mapping.noMatch" else "Mapping.noRecords")
                    }
                }

                // LazyColumn keys must be unique. Sentences are keyed by sequenceNo and gaps by
                // startMs, and the "s"/"g" prefixes keep a sequenceNo from clashing with an equal
                // startMs.
                items(
                    rows,
                    key = { row ->
                        when (row) {
                            is Ui2DetailRow.Sentence -> "s${row.entity.sequenceNo}"
                            is Ui2DetailRow.Gap -> "g${row.gap.startMs}"
                        }
                    }
                ) { row ->
                    when (row) {
                        is Ui2DetailRow.Gap -> {
                            val playedMs = remember(row.gap.startMs, row.gap.endMs) {
                                // Negative durations are clamped to 0.
                                row.gap.durationMs().coerceAtLeast(0)
                            }
                            GapDoneCard(
                                playedMs = playedMs,
                                gapStartMs = row.gap.startMs,
                                gapEndMs = row.gap.endMs,
                                transcriptionEnabled = FeatureFlags.TRANSCRIPTION_ENABLED
                            )
                        }

                        is Ui2DetailRow.Sentence -> {
                            val entity = row.entity
                            // Matched by sequenceNo. Null when no sentence has that number.
                            val rootItem = remember(entity.sequenceNo, entity.transcript, entity.speaker) {
                                dtos.firstOrNull {
                                    it.sequenceNo == entity.sequenceNo
                                }
                            }
                            DetailUtteranceRow(
                                entity = entity,
                                rootItem = rootItem,
                                query = localQuery,
                                isHighlighted = highlightOn &&
                                    row.segIdx == selectVoiceSegIdx(playerState.positionMs, transcriptSegs),
                                isEditing = editingSequenceNo == entity.sequenceNo,
                                draft = if (editingSequenceNo == entity.sequenceNo) editText else "",
                                onDraftChange = { editText = it },
                                onStartEdit = {
                                    editingSequenceNo = entity.sequenceNo
                                    editText = entity.transcript
                                    visibilityDbg(sessionId, "edit_start seq=${entity.sequenceNo}", dtos)
                                },
                                onDismissEdit = { editingSequenceNo = null },
                                onSaveTranscript = {
                                    TranscriptController.updateSentenceTranscript(
                                        context, baseUrl, token, sessionId, entity.sequenceNo, editText.trim()
                                    )
                                    editingSequenceNo = null
                                    context.toastUi2("common.saved")
                                },
                                onPlaySentence = {
                                    if (TranscriptPlayerController.play(
                                            context, baseUrl, token, sessionId,
                                            entity.timecodeStart?.toLong() ?: 0L
                                        )
                                    ) {
                                        context.toastUi2("common.play")
                                    } else {
                                        context.toastUi2("Common.audioSourceMissing")
                                    }
                                },
                                onCopy = {
                                    clipboardManager.setText(AnnotatedString(entity.transcript))
                                },
                                onLongPress = {
                                    dismissKeyboard()
                                    assignTarget = entity
                                    context.toastUi2("Mapping.speakerPickTitle")
                                },
                            )
                        }
                    }
                }
            }
            // Keeps the last row off the bottom edge.
            item { Spacer(Modifier.height(40.dp)) }
        }
    }

    // ── Overlay Dialogs ──

    if (renameDialog) {
        AlertDialog(
            onDismissRequest = { renameDialog = false },
            title = { Text("Detail.renameSession") },
            text = {
                OutlinedTextField(
                    value = renameInput,
                    onValueChange = { renameInput = it; controller.clearError() },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Common.title") },
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !speakerRootChanged,
                    onClick = {
                        scope.launch {
                            // The dialog closes and onSessionChanged fires only after
                            // renameSession returns.
                            controller.renameSession(renameInput.trim())
                            renameDialog = false
                            onSessionChanged()
                        }
                    }
                ) { Text("Common.save") }
            },
            dismissButton = { TextButton(onClick = { renameDialog = false }) { Text("Common.cancel") } },
        )
    }

    if (exportDialog) {
        AlertDialog(
            onDismissRequest = { exportDialog = false },
            title = { Text("Export.title") },
            text = {
                Text(
                    if (FeatureFlags.EXPORT_TRANSCRIPTION_ONLY) "UI2.exportTranscriptOnlyHint"
                    else "Export.hint"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    exportDialog = false
                    scope.launch {
                        // Metadata is refreshed before the export so the file is built from
                        // current values. A null file does nothing.
                        controller.refreshExportMetadata()
                        controller.runExport("txt") { file ->
                            file?.let {
                                // The authority must match the FileProvider declared as
                                // "<package>.fileprovider". The read-grant flag lets the chosen
                                // app open the content URI.
                                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it)
                                context.startActivity(android.content.Intent.createChooser(android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                    setDataAndType(uri, "text/plain")
                                    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }, context.getString(com.ixrator.card.R.string.export_text)))
                            }
                        }
                    }
                }) { Text("Export.txt") }
            },
            dismissButton = { TextButton(onClick = { exportDialog = false }) { Text("Common.cancel") } },
        )
    }

    if (showHistory) {
        AlertDialog(
            onDismissRequest = { showHistory = false },
            title = { Text("Script.history") },
            text = {
                Column(Modifier.fillMaxWidth()) {
                    // Any selectedType other than report or voice_document falls back to the
                    // summary versions.
                    val list = when (aiState.selectedType) {
                        "report" -> aiState.reportVersions
                        "voice_document" -> aiState.voiceVersions
                        else -> aiState.summaryVersions
                    }
                    if (list.isEmpty()) Text("UI2.noHistory", color = Ui2Theme.fg3)
                    else list.forEach { item ->
                        TextButton(modifier = Modifier.fillMaxWidth(), enabled = !busy, onClick = {
                            busy = true
                            aiController.activeOrOpen(item) { activeItem ->
                                busy = false
                                // busy is cleared in the callback. The artifact dialog opens only
                                // for a non-null result.
                                if (activeItem != null) { aiEditing = activeItem; aiEditText = activeItem.bodyText ?: "" }
                            }
                        }) { Text("v${item.versionNo} / ${item.status}") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showHistory = false }) { Text("Common.close") } },
        )
    }

    if (aiEditing != null) {
        AlertDialog(
            onDismissRequest = { aiEditing = null },
            title = { Text(aiEditing!!.title.ifBlank { "View artifact" }) },
            text = {
                OutlinedTextField(
                    value = aiEditText,
                    onValueChange = { aiEditText = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 10,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    busy = true
                    aiController.saveEdit(aiEditing!!, aiEditText) {
                        // The dialog stays open, with busy set, until saveEdit calls back.
                        busy = false
                        aiEditing = null
                    }
                }) { Text("Common.save") }
            },
            dismissButton = {
                TextButton(onClick = {
                    busy = true
                    aiController.copyText(aiEditText)
                    busy = false
                }) { Text("copy") }
            },
        )
    }
}

@Composable
private fun DetailTopBar(
    title: String,
    onBack: () -> Unit,
    onRename: () -> Unit,
    onExport: () -> Unit,
    onRefresh: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = onBack) { Text("Common.back") }
        // The weight gives the title the remaining width, and a single line keeps the buttons on
        // the right visible.
        Text(
            title,
            modifier = Modifier.weight(1f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        TextButton(onClick = onRename) { Text("Detail.rename") }
        TextButton(onClick = onRefresh) { Text("Common.refresh") }
        TextButton(onClick = onExport) { Text("Export.title") }
    }
}
