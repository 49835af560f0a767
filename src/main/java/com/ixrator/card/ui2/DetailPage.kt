package com.ixrator.card.ui2

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptPlayerController
import com.ixrator.card.transcript.toSentenceDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DetailPage(
  sessionId: String,
  focusSequenceNo: Int? = null,
  onBack: () -> Unit,
  onOpenSpeaker: (String) -> Unit,
  modifier: Modifier = Modifier
) {
  val context = LocalContext.current
  val clipboard = LocalClipboardManager.current
  val scope = rememberCoroutineScope()

  val detail by remember { TranscriptController.detailState }
  val player by remember { TranscriptPlayerController.state }
  val aiState by remember { TranscriptController.aiContentsState }
  val speakersState by remember { TranscriptController.speakersState }

  val listState = rememberLazyListState()
  var showHistory by remember { mutableStateOf(false) }
  var showDiff by remember { mutableStateOf(true) }
  var editingSentenceNo by remember { mutableStateOf<Int?>(null) }
  var editText by remember { mutableStateOf("") }
  var localQuery by remember { mutableStateOf("") }
  var assignTarget by remember { mutableStateOf<UtteranceCacheEntity?>(null) }
  var renameDialog by remember { mutableStateOf(false) }
  var renameInput by remember { mutableStateOf("") }
  var exportDialog by remember { mutableStateOf(false) }
  var editAi by remember { mutableStateOf<com.ixrator.card.transcript.ContentItemDto?>(null) }
  var editAiText by remember { mutableStateOf("") }
  var aiBusy by remember { mutableStateOf(false) }

  // Reload the session and its AI contents every 30 seconds while the page is shown.
  LaunchedEffect(sessionId) {
    // Only cancellation ends this loop: leaving the page or a new sessionId. delay is the
    // suspension point where that happens.
    while (true) {
      TranscriptController.openSession(context, sessionId, focusSequenceNo)
      TranscriptController.loadAiContents(context, sessionId)
      delay(30_000)
    }
  }

  // Loads each time the history dialog opens; closing it triggers no load.
  LaunchedEffect(showHistory) {
    if (showHistory) TranscriptController.loadHistory(context, sessionId)
  }

  val sentences = detail?.sentences ?: emptyList()
  val segments = detail?.segments ?: emptyList()
  val sentenceDtos = remember(sentences) { sentences.map { it.toSentenceDto() } }
  val baseUrl = com.ixrator.card.upload.UploadConfig.baseUrl(context)
  val token = com.ixrator.card.upload.TokenStore.token(context).orEmpty()
  val sentenceHighlight = com.ixrator.card.PlaybackPrefs.sentenceHighlight(context)
  // Not wrapped in remember, so a title saved from the rename dialog shows on the next
  // recomposition. With no local title and a blank formatted time, the first 8 characters of
  // sessionId are used.
  val sessionTitleLive = run {
    val time = com.ixrator.card.transcript.TranscriptFormat.formatSessionTime(
      detail?.sessionStartedAtMs ?: 0L
    )
    val defaultTitle = time.ifBlank { sessionId.take(8) }
    com.ixrator.card.PlaybackPrefs.sessionTitle(context, sessionId) ?: defaultTitle
  }

  // A blank query returns the same list instance, so detailRows stays remembered. Matching is
  // case-insensitive on either displayText or text.
  val filteredSentences = remember(sentences, localQuery) {
    if (localQuery.isBlank()) sentences
    else sentences.filter {
      it.displayText.contains(localQuery, ignoreCase = true) ||
        it.text.contains(localQuery, ignoreCase = true)
    }
  }

  // Interleaves gaps with sentences, assuming both are sorted by start time. A gap goes before the
  // first sentence whose startOffsetMs is at or after its startMs. Gaps left after the last
  // sentence are appended. For example, sentences at 0, 5000 and 60000 ms with a gap starting at
  // 6000 ms give sentence, sentence, gap, sentence. Gaps are computed from the filtered list, so a
  // search can produce gaps between non-adjacent matches.
  val detailRows = remember(filteredSentences) {
    val gaps = com.ixrator.card.transcript.TranscriptFormat.findGaps(
      filteredSentences.map { it.toSentenceDto() }
    )
    val rows = mutableListOf<Ui2DetailRow>()
    var gapIdx = 0
    filteredSentences.forEach { s ->
      while (gapIdx < gaps.size && gaps[gapIdx].startMs <= s.startOffsetMs) {
        rows.add(Ui2DetailRow.Gap(gaps[gapIdx]))
        gapIdx++
      }
      rows.add(Ui2DetailRow.Sentence(s))
    }
    while (gapIdx < gaps.size) {
      rows.add(Ui2DetailRow.Gap(gaps[gapIdx]))
      gapIdx++
    }
    rows
  }

  // Row indices count gap rows too, so they differ from positions in sentences. With duplicate
  // sequenceNo values, toMap keeps the last index.
  val rowIndexBySequence = remember(detailRows) {
    detailRows.mapIndexedNotNull { index, row ->
      (row as? Ui2DetailRow.Sentence)?.let { it.entity.sequenceNo to index }
    }.toMap()
  }

  // The playing sentence wins only while the player is on this session and its index is
  // non-negative; otherwise focusSequenceNo is used. The effect restarts only on these keys, so a
  // filter change alone does not scroll. A sentence hidden by the filter has no row, so no scroll
  // happens.
  LaunchedEffect(player.sessionId, player.currentSentenceIndex, focusSequenceNo) {
    val playSeq = player.currentSentenceIndex
      .takeIf { player.sessionId == sessionId && it >= 0 }
      ?: focusSequenceNo
    val targetIndex = playSeq?.let { rowIndexBySequence[it] }
    if (targetIndex != null) {
      listState.animateScrollToItem(targetIndex)
    }
  }

  // The uri is null when the picker is cancelled, and then nothing is written. The file always
  // holds all sentences, not the filtered ones.
  val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
    if (uri != null) {
      try {
        context.contentResolver.openOutputStream(uri)?.use { out ->
          out.write(com.ixrator.card.transcript.TranscriptFormat.buildExportText(
            sessionTitleLive,
            sentences
          ).toByteArray(Charsets.UTF_8))
        }
        Ui2Toast.show("已保存")
      } catch (e: Exception) {
        // Any write failure is reported with the exception message, not rethrown.
        Ui2Toast.show("保存失败：${e.message}")
      }
    }
  }

  // sequenceNo is shown 1-based. target may be null if the sentence is no longer in the list.
  editingSentenceNo?.let { seq ->
    val target = sentences.firstOrNull { it.sequenceNo == seq }
    Ui2Modal(
      onDismiss = { editingSentenceNo = null },
      title = "修改这句话（第 ${seq + 1} 句）",
      buttons = {
        ModalPrimaryButton("保存修改") {
          // Input is trimmed before the empty check. The dialog stays open until onSaved runs.
          val after = editText.trim()
          if (after.isEmpty()) {
            Ui2Toast.show("修改内容不能为空")
          } else {
            scope.launch {
              saveSentenceEdit(context, sessionId, seq, after, onSaved = { editingSentenceNo = null })
            }
          }
        }
        Spacer(Modifier.height(6.dp))
        TextButton(onClick = { editingSentenceNo = null }, modifier = Modifier.fillMaxWidth()) { Text("取消") }
      },
      content = { editSentenceButtons(target, editText) }
    )
  }

  assignTarget?.let { target ->
    Ui2Modal(
      onDismiss = { assignTarget = null },
      title = "这句话是谁说的？",
      content = {
        val profiles = speakersState?.profiles?.filter { it.status != "MERGED" } ?: emptyList()
        if (profiles.isEmpty()) {
          Text("还没有可分配的发言人档案，稍后再试。", color = Ui2.muted, fontSize = 13.sp)
        } else {
          Column(
            Modifier.verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start
          ) {
            profiles.forEach { profile ->
              Ui2Row(
                clickable = true,
                onClick = {
                  assignTarget = null
                  scope.launch {
                    assignSpeaker(context, target, profile)
                  }
                }
              ) { Text(profile.displayName) }
            }
          }
        }
      }
    )
  }

  if (showHistory) {
    // Read directly during composition; null means nothing was loaded, and the empty-record text
    // is shown.
    val history = TranscriptController.historyState.value
    Ui2Modal(
      onDismiss = { showHistory = false },
      title = "修订历史",
      content = {
        if (history == null) {
          Text("暂无修改记录", fontSize = 14.sp)
        } else {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text("对比模式", color = Ui2.muted, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { showDiff = !showDiff }) { Text("切换") }
          }
          if (history.utteranceRevisions.isEmpty()) {
            Text("还没有修改过任何句子", color = Ui2.muted, fontSize = 14.sp)
          } else {
            Column(
              Modifier
                .heightIn(max = 360.dp)
                .verticalScroll(rememberScrollState())
            ) {
              history.utteranceRevisions.forEach { rev ->
                Ui2Card(padding = 10.dp) { Text(rev.toString()) }
                Spacer(Modifier.height(6.dp))
              }
            }
          }
        }
      }
    )
  }

  if (renameDialog) {
    Ui2Modal(
      onDismiss = { renameDialog = false },
      title = "重命名录音",
      buttons = {
        ModalPrimaryButton("保存") {
          // Trimmed before the empty check. The title is stored only through PlaybackPrefs on this
          // device.
          val name = renameInput.trim()
          if (name.isEmpty()) {
            Ui2Toast.show("名称不能为空")
          } else {
            com.ixrator.card.PlaybackPrefs.setSessionTitle(context, sessionId, name)
            renameDialog = false
            Ui2Toast.show("已重命名")
          }
        }
        Spacer(Modifier.height(6.dp))
        TextButton(onClick = { renameDialog = false }, modifier = Modifier.fillMaxWidth()) { Text("取消") }
      },
      content = {
        Text(
          "改的名字只保存在本机，会同步显示在列表和详情页。",
          color = Ui2.muted,
          fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
          value = renameInput,
          onValueChange = { renameInput = it },
          modifier = Modifier.fillMaxWidth(),
          textStyle = TextStyle(fontSize = 14.sp),
          singleLine = true,
          shape = RoundedCornerShape(10.dp),
          colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Ui2.accent,
            unfocusedBorderColor = Ui2.border
          )
        )
      }
    )
  }

  if (exportDialog) {
    Ui2Modal(
      onDismiss = { exportDialog = false },
      title = "导出转写",
      content = {
        Text(
          "导出为纯文本，包含时间、说话人和每句话。",
          color = Ui2.muted,
          fontSize = 13.sp,
          lineHeight = 20.sp
        )
        Spacer(Modifier.height(14.dp))
        ModalPrimaryButton("复制全文") {
          exportDialog = false
          // Copies every sentence regardless of the current search query.
          clipboard.setText(AnnotatedString(com.ixrator.card.transcript.TranscriptFormat.buildExportText(sessionTitleLive, sentences)))
          Ui2Toast.show("已复制全文")
        }
        Spacer(Modifier.height(8.dp))
        ModalPrimaryButton("保存为文件") {
          exportDialog = false
          saveLauncher.launch("转写-$sessionTitleLive.txt")
        }
      }
    )
  }

  editAi?.let { item ->
    Ui2Modal(
      onDismiss = { editAi = null },
      title = "修改这条",
      buttons = {
        ModalPrimaryButton("保存") {
          val after = editAiText.trim()
          if (after.isEmpty()) {
            Ui2Toast.show("内容不能为空")
          } else {
            scope.launch {
              // The dialog stays open until onDone runs.
              saveAiEdit(context, item, after, sessionId, onDone = { editAi = null })
            }
          }
        }
      },
      content = {
        OutlinedTextField(
          value = editAiText,
          onValueChange = { editAiText = it },
          modifier = Modifier.fillMaxWidth()
        )
      }
    )
  }

  LazyColumn(
    modifier = modifier.fillMaxSize(),
    state = listState,
    contentPadding = PaddingValues(bottom = 130.dp)
  ) {
    renderDetailList(
      context = context,
      scope = scope,
      sessionId = sessionId,
      detailRows = detailRows,
      sessionTitleLive = sessionTitleLive, onBack = onBack, onRenameInput = { renameInput = it }, onRenameDialog = { renameDialog = true },
      onExportDialog = { exportDialog = true }, onHistory = { showHistory = true },
      detail = detail, localQuery = localQuery, onLocalQueryChange = { localQuery = it }, sentences = sentences, onOpenSpeaker = onOpenSpeaker,
      aiState = aiState, aiBusy = aiBusy, onAiBusy = { aiBusy = it }, onEditAi = { editAi = it; editAiText = it.content }, onEditAiTextChange = { editAiText = it }, editAiText = editAiText, editAi = editAi, showHistory = showHistory,
      onEditSentenceText = { editText = it }, onEditingSentenceNo = { editingSentenceNo = it }, onAssignTarget = { assignTarget = it }, sentenceHighlight = sentenceHighlight, player = player, segments = segments, baseUrl = baseUrl, token = token, editText = editText, editingSentenceNo = editingSentenceNo, assignTarget = assignTarget,
      clipboard = clipboard, sentenceDtos = sentenceDtos
    )
  }
}
