/*
 * Builds the transcript detail screen for one recording session and the cards, rows and dialogs it
 * shows. DetailPage reads shared state from TranscriptController and TranscriptPlayerController
 * and keeps local flags for each dialog. It derives a merged list of sentence and gap rows and
 * hands everything to renderDetailList, which fills a LazyColumn with three header items followed
 * by those rows. List callbacks only write page state, such as the editing sequence number or the
 * assign target. Those writes open the matching Ui2Modal, and the modal's actions call the suspend
 * helpers at the bottom of the file inside the page's coroutine scope.
 */
package com.ixrator.card.ui2

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.ixrator.card.db.UtteranceCacheEntity
import kotlinx.coroutines.CoroutineScope
import com.ixrator.card.transcript.SpeakerProfileDto
import com.ixrator.card.transcript.SentenceDto
import com.ixrator.card.transcript.SegmentInfo
import androidx.core.content.FileProvider
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import android.content.Context
import com.ixrator.card.transcript.AiBodyParser
import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.ui3.SpeakersInSessionRowContent
import com.ixrator.card.transcript.TranscriptFormat
import com.ixrator.card.transcript.TranscriptPlayerController
import com.ixrator.card.transcript.toSentenceDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows one session's transcript and keeps it refreshed while the page is visible. onBack and
 * onOpenSpeaker are only forwarded to the list; focusSequenceNo is sent with each reload and also
 * serves as the scroll target when nothing from this session is playing.
 */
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
  // Coroutines launched from this scope are cancelled when DetailPage leaves the composition, and
  // that includes in-flight saves and assignments.
  val scope = rememberCoroutineScope()

  // remember keeps the same shared holder across recompositions, and reading it through `by` makes
  // this composable recompose when the controller publishes a new value.
  val detail by remember { TranscriptController.detailState }
  val player by remember { TranscriptPlayerController.state }
  val aiState by remember { TranscriptController.aiContentsState }
  val speakersState by remember { TranscriptController.speakersState }

  val listState = rememberLazyListState()
  // Each nullable or boolean flag below drives one modal. Setting it to non-null or true shows the
  // dialog on the next recomposition, and clearing it hides the dialog.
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
    while (true) {
      // LaunchedEffect cancels this loop when sessionId changes or the page is removed. The loop
      // never ends by itself, so delay is the point where that cancellation takes effect.
      TranscriptController.openSession(context, sessionId, focusSequenceNo)
      TranscriptController.loadAiContents(context, sessionId)
      delay(30_000)
    }
  }

  // Runs only when the flag flips. Opening the history dialog loads it again each time, and
  // closing it does nothing.
  LaunchedEffect(showHistory) {
    if (showHistory) TranscriptController.loadHistory(context, sessionId)
  }

  val sentences = detail?.sentences ?: emptyList()
  val segments = detail?.segments ?: emptyList()
  // The player needs SentenceDto values; keying on the sentence list rebuilds them only when the
  // controller delivers a different list.
  val sentenceDtos = remember(sentences) { sentences.map { it.toSentenceDto() } }
  // These three values are read again on every recomposition rather than remembered, so a changed
  // server address, token or highlight preference shows up on the next redraw.
  val baseUrl = com.ixrator.card.upload.UploadConfig.baseUrl(context)
  val token = com.ixrator.card.upload.TokenStore.token(context).orEmpty()
  val sentenceHighlight = com.ixrator.card.PlaybackPrefs.sentenceHighlight(context)
  // Picks the title in this order: the locally stored title, then the formatted start time, then
  // the first 8 characters of sessionId. For example, with no stored title and a blank time,
  // session "abcdef123456" is shown as "abcdef12".
  val sessionTitleLive = run {
    val time = com.ixrator.card.transcript.TranscriptFormat.formatSessionTime(
      detail?.sessionStartedAtMs ?: 0L
    )
    val defaultTitle = time.ifBlank { sessionId.take(8) }
    // The stored title is read straight from preferences. After a rename, the recomposition caused
    // by closing the rename dialog is what makes the new name appear.
    com.ixrator.card.PlaybackPrefs.sessionTitle(context, sessionId) ?: defaultTitle
  }

  // A blank query returns the original list instance. Otherwise a sentence is kept when either its
  // displayed or its raw text contains the query, ignoring case.
  val filteredSentences = remember(sentences, localQuery) {
    if (localQuery.isBlank()) sentences
    else sentences.filter {
      it.displayText.contains(localQuery, ignoreCase = true) ||
        it.text.contains(localQuery, ignoreCase = true)
    }
  }

  val detailRows = remember(filteredSentences) {
    // Gaps are computed from the filtered sentences only, so a search can create gaps between
    // matches that are not neighbours in the full transcript.
    val gaps = com.ixrator.card.transcript.TranscriptFormat.findGaps(
      filteredSentences.map { it.toSentenceDto() }
    )
    val rows = mutableListOf<Ui2DetailRow>()
    var gapIdx = 0
    // Merges two sequences that are both assumed to ascend by start time. Each gap goes in front
    // of the first sentence that starts at or after it. For example, with sentences starting at 0,
    // 5000 and 20000 ms, a gap starting at 8000 lands before the 20000 ms sentence. A gap whose
    // start equals a sentence's start goes before that sentence.
    filteredSentences.forEach { s ->
      while (gapIdx < gaps.size && gaps[gapIdx].startMs <= s.startOffsetMs) {
        rows.add(Ui2DetailRow.Gap(gaps[gapIdx]))
        gapIdx++
      }
      rows.add(Ui2DetailRow.Sentence(s))
    }
    // Gaps that start after the last sentence, or every gap when no sentence matched, are appended
    // at the end.
    while (gapIdx < gaps.size) {
      rows.add(Ui2DetailRow.Gap(gaps[gapIdx]))
      gapIdx++
    }
    rows
  }

  val rowIndexBySequence = remember(detailRows) {
    // Gap rows are skipped. If two sentences share a sequence number, toMap keeps the later row
    // index.
    detailRows.mapIndexedNotNull { index, row ->
      (row as? Ui2DetailRow.Sentence)?.let { it.entity.sequenceNo to index }
    }.toMap()
  }

  // The playing sentence wins only while the player is on this session and its index is
  // non-negative; otherwise focusSequenceNo is used. The effect restarts on these keys and when the
  // first rows arrive, so a filter change alone does not scroll. A sentence hidden by the filter
  // has no row, so no scroll happens.
  LaunchedEffect(player.sessionId, player.currentSentenceIndex, focusSequenceNo, rowIndexBySequence.isEmpty()) {
    val playSeq = player.currentSentenceIndex
      .takeIf { player.sessionId == sessionId && it >= 0 }
      ?: focusSequenceNo
    // Null when the target sentence has no row, for example when it is filtered out or not loaded
    // yet. In that case the effect does nothing.
    val targetIndex = playSeq?.let { rowIndexBySequence[it] }
    if (targetIndex != null) {
      // The list's items start with the three header items (top, search, cards), then the rows.
      listState.animateScrollToItem(targetIndex + 3)
    }
  }

  // The callback receives null when the user cancels the document picker, and then nothing is
  // written.
  val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
    if (uri != null) {
      try {
        // The export text is encoded as UTF-8 bytes and written in one call. use closes the stream
        // even if write throws.
        context.contentResolver.openOutputStream(uri)?.use { out ->
          out.write(com.ixrator.card.transcript.TranscriptFormat.buildExportText(
            sessionTitleLive,
            sentences
          ).toByteArray(Charsets.UTF_8))
        }
        Ui2Toast.show("已保存")
      } catch (e: Exception) {
        // Any exception from opening or writing the document is caught here and its message is
        // shown instead of crashing the page.
        Ui2Toast.show("保存失败：${e.message}")
      }
    }
  }

  // The dialog exists only while a sequence number is set. The title shows it counted from one, so
  // sequence 4 reads as sentence 5.
  editingSentenceNo?.let { seq ->
    val target = sentences.firstOrNull { it.sequenceNo == seq }
    Ui2Modal(
      onDismiss = { editingSentenceNo = null },
      title = "修改这句话（第 ${seq + 1} 句）",
      footer = {
        ModalPrimaryButton("保存修改") {
          // Whitespace-only input is rejected before any network call, and the dialog stays open.
          val after = editText.trim()
          if (after.isEmpty()) {
            Ui2Toast.show("修改内容不能为空")
          } else {
            scope.launch {
              // The dialog closes only when the revision is saved. On failure it stays open with
              // the text intact so the user can retry.
              saveSentenceEdit(context, sessionId, seq, after, onSaved = { editingSentenceNo = null })
            }
          }
        }
        Spacer(Modifier.height(6.dp))
        TextButton(onClick = { editingSentenceNo = null }, modifier = Modifier.fillMaxWidth()) { Text("取消") }
      },
      content = { editSentenceButtons(target, editText) { editText = it } }
    )
  }

  // The speaker list comes from speakersState, which the assign button refreshes just before
  // setting the target. Profiles whose status is MERGED are hidden.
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
            // Tapping a profile closes the dialog at once; the assignment then runs in the
            // background and reports its result with a toast.
            profiles.forEach { profile ->
              Ui2Row(
                clickable = true,
                onClick = {
                  assignTarget = null
                  scope.launch {
                    assignSpeaker(context, target, profile)
                  }
                }
              ) { Text(profile.displayName ?: profile.displayLabel) }
            }
          }
        }
      }
    )
  }

  if (showHistory) {
    // Read directly rather than through remember. It is filled in by the loadHistory effect and is
    // null until that load has produced a value.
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
            // Only flips showDiff; the revision cards below render each revision's toString either
            // way.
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
              // Each revision is shown as one card in a column capped at 360 dp that scrolls when
              // there are many.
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
      footer = {
        ModalPrimaryButton("保存") {
          // The name is trimmed, and an empty result keeps the dialog open with a warning.
          val name = renameInput.trim()
          if (name.isEmpty()) {
            Ui2Toast.show("名称不能为空")
          } else {
            // Saved only in local preferences for this session; nothing is sent to the server.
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

  // Each of the three actions closes the dialog before exporting, so a slow share or file picker
  // does not leave it on screen.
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
          // Builds the same text used by the file and share exports from the full, unfiltered
          // sentence list.
          clipboard.setText(AnnotatedString(com.ixrator.card.transcript.TranscriptFormat.buildExportText(sessionTitleLive, sentences)))
          Ui2Toast.show("已复制全文")
        }
        Spacer(Modifier.height(8.dp))
        ModalPrimaryButton("保存为文件") {
          exportDialog = false
          // Opens the system create-document picker with a suggested name; the actual write
          // happens in saveLauncher's callback.
          saveLauncher.launch("转写-$sessionTitleLive.txt")
        }
        Spacer(Modifier.height(8.dp))
        ModalPrimaryButton(context.getString(com.ixrator.card.R.string.export_text)) {
          exportDialog = false
          shareExportFile(context, sessionTitleLive, sentences)
        }
      }
    )
  }

  // Editing an AI item sends the new text as EDIT feedback rather than changing the item locally.
  // The field starts with the item's title, set where onEditAi is wired.
  editAi?.let { item ->
    Ui2Modal(
      onDismiss = { editAi = null },
      title = "修改这条",
      footer = {
        ModalPrimaryButton("保存") {
          // Empty or whitespace-only text is refused, and no feedback is sent.
          val after = editAiText.trim()
          if (after.isEmpty()) {
            Ui2Toast.show("内容不能为空")
          } else {
            scope.launch {
              // The dialog stays open until the feedback has been sent.
              submitContentFeedback(context, item, "EDIT", after, sessionId)
              editAi = null
            }
          }
        }
        Spacer(Modifier.height(6.dp))
        TextButton(onClick = {
          clipboard.setText(AnnotatedString(editAiText))
          Ui2Toast.show("已复制")
        }, modifier = Modifier.fillMaxWidth()) { Text("复制") }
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

  // The dialogs above are emitted before the list; a lower zIndex keeps them drawn and touched on top of it.
  LazyColumn(
    modifier = modifier.fillMaxSize().zIndex(-1f),
    state = listState,
    contentPadding = PaddingValues(bottom = 130.dp)
  ) {
    // All page state is passed down by value, and every change goes back through the on...
    // lambdas, so the list builder keeps no state of its own.
    renderDetailList(
      context = context,
      scope = scope,
      sessionId = sessionId,
      detailRows = detailRows,
      sessionTitleLive = sessionTitleLive, onBack = onBack, onRenameInput = { renameInput = it }, onRenameDialog = { renameDialog = true },
      onExportDialog = { exportDialog = true }, onHistory = { showHistory = true },
      detail = detail, localQuery = localQuery, onLocalQueryChange = { localQuery = it }, sentences = sentences, onOpenSpeaker = onOpenSpeaker,
      aiState = aiState, aiBusy = aiBusy, onAiBusy = { aiBusy = it }, onEditAi = { editAi = it; editAiText = it.title }, onEditAiTextChange = { editAiText = it }, editAiText = editAiText, editAi = editAi, showHistory = showHistory,
      onEditSentenceText = { editText = it }, onEditingSentenceNo = { editingSentenceNo = it }, onAssignTarget = { assignTarget = it }, sentenceHighlight = sentenceHighlight, player = player, segments = segments, baseUrl = baseUrl, token = token, editText = editText, editingSentenceNo = editingSentenceNo, assignTarget = assignTarget,
      clipboard = clipboard, sentenceDtos = sentenceDtos
    )
  }
}

/**
 * Shows a folding card with summaries, parsed tags and parsed emotions taken from the AI items. It
 * renders nothing when none of the three types is present.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun AiSummaryCard(items: List<ContentItemDto>) {
    val sums = items.filter { it.type == "SUMMARY" }
    val tags = items.filter { it.type == "TAG" }
    val emotions = items.filter { it.type == "EMOTION" }
    // The early return comes before remember, so the expanded state is only created once at least
    // one matching item exists.
    if (sums.isEmpty() && tags.isEmpty() && emotions.isEmpty()) return
    var expanded by remember { mutableStateOf(true) }
    FoldCard(title = "AI 总结", expanded = expanded, onToggle = { expanded = !expanded }, icon = "📝") {
        // Summaries show only their title; the body is not rendered.
        sums.forEach { item ->
            Text(item.title, fontSize = 13.sp, lineHeight = 21.sp, modifier = Modifier.padding(bottom = 6.dp))
        }
        tags.forEach { item ->
            val tagList = remember(item.body) { AiBodyParser.parseTags(item.body) }
            // A tag item whose body parses to an empty list adds no row.
            if (tagList.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    tagList.forEach { Tag(it, kind = "info") }
                }
            }
        }
        // An emotion item whose body does not parse is skipped without a trace; the others still
        // render.
        emotions.forEach { e ->
            val em = remember(e.body) { AiBodyParser.parseEmotion(e.body) } ?: return@forEach
            Spacer(Modifier.height(8.dp))
            Text("整体情绪：${em.overall}", fontSize = 13.sp, fontWeight = FontWeight.Medium)
            em.highlights.forEach { Text("· $it", fontSize = 12.sp, color = Ui2.muted, lineHeight = 19.sp) }
        }
    }
}

/**
 * Lists the organised AI items and offers an organise button. canOrganize hides the button, and
 * busy disables it and changes its label.
 */
@Composable
fun AiOrganizeCardV2(
    items: List<ContentItemDto>,
    busy: Boolean,
    canOrganize: Boolean,
    onOrganize: () -> Unit,
    onFeedback: (item: ContentItemDto, feedbackType: String, message: String?) -> Unit,
    onEdit: (ContentItemDto) -> Unit,
) {
    var expanded by remember { mutableStateOf(true) }
    FoldCard(
        title = "AI 整理", expanded = expanded, onToggle = { expanded = !expanded }, icon = "🧠",
        trailing = {
            if (canOrganize) TextButton(onClick = onOrganize, enabled = !busy) { Text(if (busy) "整理中…" else "整理本段") }
        },
    ) {
        // Every type not listed here is shown, including types that AiItemRowV2 does not map,
        // which fall back to a bullet and the raw type name.
        val shown = items.filter { it.type !in setOf("SUMMARY", "TAG", "EMOTION", "JOURNAL") }
        if (shown.isEmpty()) {
            Text("还没有 AI 整理结果。点右上角“整理本段”，或等待每 30 分钟自动整理。", fontSize = 13.sp, lineHeight = 20.sp, color = Ui2.muted)
            // Leaves the card body early after the hint, so no rows are composed.
            return@FoldCard
        }
        shown.forEach { item ->
            // Remember the per-item edit lambda, keyed on onEdit and item.
            val onEditItem = remember(onEdit, item) { { onEdit(item) } }
            // Adopt and ignore feedback go straight to onFeedback; editing goes through the
            // remembered lambda so the row receives the same instance across recompositions.
            AiItemRowV2(
                item = item,
                onFeedback = onFeedback,
                onEdit = onEditItem,
            )
        }
    }
}

/**
 * Renders one organised AI item with its type icon, title, a meta line and three action buttons.
 */
@Composable
private fun AiItemRowV2(
    item: ContentItemDto,
    onFeedback: (ContentItemDto, String, String?) -> Unit,
    onEdit: () -> Unit,
) {
    // Unknown types fall back to a bullet here and to the raw type string in the label below.
    val emoji = when (item.type) {
        "QUESTION" -> "❓"
        "IDEA" -> "💡"
        "TASK" -> "✅"
        "EVENT" -> "📅"
        "PROMISE" -> "🤝"
        "DECISION" -> "🧭"
        else -> "•"
    }
    val label = when (item.type) {
        "QUESTION" -> "问题"
        "IDEA" -> "想法"
        "TASK" -> "待办"
        "EVENT" -> "日程"
        "PROMISE" -> "承诺"
        "DECISION" -> "决定"
        else -> item.type
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(emoji, fontSize = 14.sp)
        Spacer(Modifier.width(6.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.title,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 19.sp,
            )
            // Type label followed by time, duplicate and state hints
            val meta = buildString {
                // Parts are joined with " · ". For example, a TASK with an event time and state
                // CONFIRMED reads "待办 · <time> · 已确认".
                append(label)
                if (item.eventStartAt != null) {
                    append(" · " + AiFormatV2.time(item.eventStartAt))
                }
                if (item.duplicateOf != null) {
                    append(" · 与已有条目重复")
                }
                // CONFIRMED and CANCELLED are exclusive values of state, so at most one of these
                // two hints appears.
                if (item.state == "CONFIRMED") {
                    append(" · 已确认")
                }
                if (item.state == "CANCELLED") {
                    append(" · 已忽略")
                }
            }
            Text(
                meta,
                modifier = Modifier.padding(top = 1.dp),
                color = Ui2.muted,
                fontSize = 11.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                // Adopt and ignore always send a null message; the caller turns null into an empty
                // string.
                TextButton(
                    onClick = { onFeedback(item, "ADOPT", null) },
                    contentPadding = PaddingValues(4.dp),
                ) { Text("采纳") }
                TextButton(
                    onClick = { onFeedback(item, "IGNORE", null) },
                    contentPadding = PaddingValues(4.dp),
                ) { Text("忽略") }
                TextButton(
                    onClick = onEdit,
                    contentPadding = PaddingValues(4.dp),
                ) { Text("编辑") }
            }
        }
    }
}

/**
 * Lists each speaker that appears in the session with their sentences, and opens a speaker profile
 * on tap when the group has one.
 */
@Composable
internal fun SpeakersInSessionCard(sentences: List<UtteranceCacheEntity>, onOpenSpeaker: (String) -> Unit) {
    val groups = remember(sentences) {
        // Groups by profile id when present. Otherwise it groups by a "label:" key built from the
        // display name, then the raw label, then "unknown", so unassigned sentences with the same
        // name share a row. groupBy keeps the order of first appearance.
        sentences.groupBy { s -> s.speakerProfileId ?: "label:${s.speakerDisplayName ?: s.speakerLabel ?: "unknown"}" }.toList()
    }
    if (groups.isEmpty()) return
    var expanded by remember { mutableStateOf(false) }
    FoldCard(
        title = "发言人",
        expanded = expanded,
        onToggle = { expanded = !expanded },
        icon = "👥",
    ) {
        // A group's name and profile come from its first sentence; later sentences in the group
        // are not consulted.
        groups.forEach { (_, list) ->
            val head = list.first()
            // A blank display name is treated like a missing one and falls back to the formatted
            // label.
            val name = head.speakerDisplayName?.takeIf { it.isNotBlank() }
                ?: TranscriptFormat.speakerDisplay(head.speakerLabel)
            // Rows without a profile id stay enabled but do nothing when tapped, as the footnote
            // tells the user.
            Ui2Row(
                onClick = { head.speakerProfileId?.let { onOpenSpeaker(it) } },
                enabled = true,
                minHeight = 40.dp,
            ) {
                SpeakersInSessionRowContent(name, list)
            }
        }
        Text("点人物进入档案，可起名、合并、锁定；没有档案的不会跳转。", color = Ui2.muted, fontSize = 11.5.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Shows a folding card listing every sentence that has a displayable emotion. The card is absent
 * when there are none.
 */
@Composable
internal fun HighlightsCard(sentences: List<UtteranceCacheEntity>) {
    // A sentence qualifies only when emotionDisplay returns a non-empty text; null and empty both
    // drop it.
    val lines = remember(sentences) { sentences.filter { !TranscriptFormat.emotionDisplay(it.emotion).isNullOrEmpty() } }
    if (lines.isEmpty()) return
    var expanded by remember { mutableStateOf(false) }
    FoldCard(
        title = "高光时刻",
        expanded = expanded,
        onToggle = { expanded = !expanded },
        icon = "✨",
    ) {
        // Each line shows the emotion, the start time and at most 40 characters of text. A
        // 50-character sentence shows its first 40 characters followed by "…".
        lines.forEach { s ->
            val line = "· ${TranscriptFormat.emotionDisplay(s.emotion)} ${TranscriptFormat.formatTimeMs(s.startOffsetMs)} ${s.displayText.take(40)}${if (s.displayText.length > 40) "…" else ""}"
            Text(line, color = Ui2.text, fontSize = 12.5.sp, lineHeight = 19.sp, modifier = Modifier.padding(vertical = 3.dp))
        }
    }
}

// One transcript sentence row: number, speaker, emotion, time range, revised mark,
// highlighted text and the edit / assign / copy actions.
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun SentenceRowV2(
    entity: UtteranceCacheEntity,
    highlighted: Boolean,
    query: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onEdit: () -> Unit,
    onAssign: () -> Unit,
) {
    val clipboardManager = LocalClipboardManager.current
    // A highlighted row gets the playing background and an accent border with the same 12 dp
    // corners as the clip.
    val container = if (highlighted) Ui2.playingBg else Color.White
    // Modifier order matters here: clip comes before background and the click handler, so both the
    // fill and the ripple follow the rounded shape, and the final padding sits inside the
    // clickable area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(container)
            .let { if (highlighted) it.border(1.dp, Ui2.accent, RoundedCornerShape(12.dp)) else it }
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Pads to two digits, so 7 shows as "07" while 123 stays "123".
            Text(
                "%02d".format(entity.sequenceNo),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = Ui2.muted,
                modifier = Modifier.width(26.dp),
            )
            // Falls back to the formatted speaker label when no display name is set
            val speaker = entity.speakerDisplayName?.takeIf { it.isNotBlank() }
                ?: TranscriptFormat.speakerDisplay(entity.speakerLabel)
            Text(
                speaker,
                fontSize = 12.sp,
                color = Ui2.accent,
                modifier = Modifier.weight(1f),
            )
            val emotion = TranscriptFormat.emotionDisplay(entity.emotion)
            if (emotion.isNotEmpty()) Text(emotion, fontSize = 11.sp, color = Ui2.muted, modifier = Modifier.padding(end = 6.dp))
            Text(
                TranscriptFormat.formatTimeMs(entity.startOffsetMs) + "~" + TranscriptFormat.formatTimeMs(entity.endOffsetMs),
                fontSize = 11.sp,
                color = Ui2.muted,
            )
            // Marks sentences that already have a saved revision.
            if (entity.revised) Text("已改", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Ui2.orange, modifier = Modifier.padding(start = 6.dp))
        }
        Spacer(Modifier.height(5.dp))
        // The same query that filtered the list is passed in so the matching text is marked inside
        // the row.
        HighlightedTextV2(
            entity.displayText,
            query,
            15.sp,
            if (highlighted) Ui2.accent else Ui2.text,
        )
        Spacer(Modifier.height(2.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            TextButton(onClick = onEdit, contentPadding = PaddingValues(4.dp)) {
                Text("编辑", fontSize = 12.sp, color = Ui2.accent)
            }
            TextButton(onClick = onAssign, contentPadding = PaddingValues(4.dp)) {
                Text("指派", fontSize = 12.sp, color = Ui2.accent)
            }
            // Keyed on the clipboard and entity, so the lambda is rebuilt only when the sentence
            // itself changes.
            val onCopy = remember(clipboardManager, entity) {
                { clipboardManager.setText(AnnotatedString(entity.displayText)) }
            }
            TextButton(onClick = onCopy, contentPadding = PaddingValues(4.dp)) {
                Text("复制", fontSize = 12.sp, color = Ui2.accent)
            }
        }
    }
}

/** 详情页列表：顶栏、状态与页内搜索、AI 与发言人卡片、句子与静音间隔。 */
private fun LazyListScope.renderDetailList(
  context: Context,
  scope: CoroutineScope,
  sessionId: String,
  detailRows: List<Ui2DetailRow>,
  sessionTitleLive: String,
  onBack: () -> Unit,
  onRenameInput: (String) -> Unit,
  onRenameDialog: () -> Unit,
  onExportDialog: () -> Unit,
  onHistory: () -> Unit,
  detail: TranscriptController.DetailUiState?,
  localQuery: String,
  onLocalQueryChange: (String) -> Unit,
  sentences: List<UtteranceCacheEntity>,
  onOpenSpeaker: (String) -> Unit,
  aiState: TranscriptController.AiContentsUiState?,
  aiBusy: Boolean,
  onAiBusy: (Boolean) -> Unit,
  onEditAi: (ContentItemDto) -> Unit,
  onEditAiTextChange: (String) -> Unit,
  editAiText: String,
  editAi: ContentItemDto?,
  showHistory: Boolean,
  onEditSentenceText: (String) -> Unit,
  onEditingSentenceNo: (Int) -> Unit,
  onAssignTarget: (UtteranceCacheEntity) -> Unit,
  sentenceHighlight: Boolean,
  player: TranscriptPlayerController.PlayerUiState,
  segments: List<SegmentInfo>,
  baseUrl: String,
  token: String,
  editText: String,
  editingSentenceNo: Int?,
  assignTarget: UtteranceCacheEntity?,
  clipboard: ClipboardManager,
  sentenceDtos: List<SentenceDto>,
) {
  // The three keyed header items always come first, which is why the scroll effect in DetailPage
  // adds 3 to a row index.
  item(key = "top") {
    // The rename and export state adapters always read false. Writing true triggers the page
    // callback and writing false is ignored, so the top bar can only open these dialogs, not close
    // them. The rename adapter reads the live title and writes into the rename field.
    with(DetailPageTopBarItem(
      sessionTitleLive, onBack, scope, context, sessionId,
      CallbackState({ sessionTitleLive }, onRenameInput),
      CallbackState({ false }) { if (it) onRenameDialog() },
      CallbackState({ false }) { if (it) onExportDialog() },
    )) { Content() }
  }
  item(key = "search") {
    // The search item receives the shared detail state and an adapter whose reads and writes both
    // go to the page's localQuery.
    with(DetailPageSearchItem(TranscriptController.detailState, CallbackState({ localQuery }, onLocalQueryChange))) { Content() }
  }
  item(key = "cards") {
    Column(Modifier.padding(horizontal = 16.dp)) {
      val items = aiState?.items ?: emptyList()
      AiSummaryCard(items)
      Spacer(Modifier.height(10.dp))
      // A fresh MutableState is created whenever aiBusy changes and is handed to the organise
      // task, separate from the page flag that onAiBusy updates.
      val busy = remember(aiBusy) { mutableStateOf(aiBusy) }
      AiOrganizeCardV2(
        items = items,
        busy = aiBusy,
        canOrganize = sentences.isNotEmpty(),
        onOrganize = {
          scope.launch {
            // onAiBusy(true) runs right after the coroutine is launched, without waiting for it;
            // onAiBusy(false) follows once run() returns.
            DetailPageOrganizeTask(context, sessionId, sentences, busy).run()
            onAiBusy(false)
          }
          onAiBusy(true)
        },
        onFeedback = { item, action, message ->
          scope.launch { submitContentFeedback(context, item, action, message.orEmpty(), sessionId) }
        },
        onEdit = onEditAi,
      )
      Spacer(Modifier.height(10.dp))
      // The speakers and highlights cards use the full sentence list, not the search-filtered
      // rows.
      SpeakersInSessionCard(sentences, onOpenSpeaker)
      Spacer(Modifier.height(10.dp))
      HighlightsCard(sentences)
      Spacer(Modifier.height(10.dp))
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text("转写全文 · 点击句子试听", fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        TextButton(onClick = onHistory) { Text("修订历史", fontSize = 12.sp, color = Ui2.accent) }
      }
      // While loading, only the loading text shows. Afterwards, an empty transcript shows the
      // error if there is one, otherwise the status label for transcriptState, with NO_TRANSCRIPT
      // used when the state is missing.
      if (detail?.loading == true) Text("加载中…", color = Ui2.muted, fontSize = 13.sp)
      else if (sentences.isEmpty()) {
        Text(detail?.error ?: TranscriptFormat.statusLabel(detail?.transcriptState ?: "NO_TRANSCRIPT"), color = Ui2.muted, fontSize = 13.sp)
      }
      Spacer(Modifier.height(6.dp))
    }
  }
  // LazyColumn keys must be unique. Sentences are keyed by sequence number and gaps by start time,
  // so two rows with the same number or gap start would break the list.
  items(detailRows.size, key = { i ->
    when (val r = detailRows[i]) {
      is Ui2DetailRow.Sentence -> "s${r.entity.sequenceNo}"
      is Ui2DetailRow.Gap -> "g${r.gap.startMs}"
    }
  }) { i ->
    when (val row = detailRows[i]) {
      is Ui2DetailRow.Gap -> Text(
        TranscriptFormat.gapText(row.gap),
        color = Ui2.muted, fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
      )
      is Ui2DetailRow.Sentence -> {
        val s = row.entity
        // Player positions count sentences of the whole session, not of the filtered rows.
        val index = sentences.indexOf(s)
        // Tapping plays from this sentence's position in the full list. A long press copies its
        // text, edit prefills the dialog with the current displayed text, and assign opens the
        // speaker dialog while refreshing the profile list.
        SentenceRowV2(
          entity = s,
          highlighted = sentenceHighlight && player.sessionId == sessionId && player.currentSentenceIndex == index,
          query = localQuery,
          onClick = {
            TranscriptPlayerController.playFrom(context, sessionId, index, sentenceDtos, segments, baseUrl, token)
          },
          onLongClick = { clipboard.copySentenceText(s) },
          onEdit = {
            onEditSentenceText(s.displayText)
            onEditingSentenceNo(s.sequenceNo)
          },
          onAssign = {
            onAssignTarget(s)
            scope.launch { TranscriptController.refreshSpeakers(context) }
          },
        )
      }
    }
  }
}

/** 把页面里的一对「读/写」当作 MutableState 交给列表项。 */
private class CallbackState<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
  /**
   * There is no backing field: reads call read() each time and writes go straight to write, so the
   * value is always the page's current state.
   */
  override var value: T
    get() = read()
    set(v) = write(v)
  override fun component1(): T = value
  /**
   * Destructuring gives the raw write callback, matching the (value, setter) pattern of
   * MutableState.
   */
  override fun component2(): (T) -> Unit = write
}

/** 顶栏「刷新」：重新拉取本段转写与 AI 内容。 */
internal fun refreshDetail(context: Context, sessionId: String): suspend CoroutineScope.() -> Unit = {
  TranscriptController.openSession(context, sessionId)
  TranscriptController.loadAiContents(context, sessionId)
  Ui2Toast.show("已刷新")
}

/**
 * Holds one placeholder lambda, so every call to getSearchPlaceholder returns the same instance.
 */
internal object DetailPageSingletons {
  private val searchPlaceholder: @Composable () -> Unit = { Text("搜索本段内容…", color = Ui2.muted, fontSize = 13.sp) }
  fun getSearchPlaceholder(): @Composable () -> Unit = searchPlaceholder
}

/**
 * Shows the sentence edit field, preceded by a note when the sentence was already revised, since
 * saving again adds a new revision.
 */
@Composable
private fun ColumnScope.editSentenceButtons(target: UtteranceCacheEntity?, editText: String, onEditText: (String) -> Unit) {
  if (target?.revised == true) {
    Text("当前已修改，再保存会新增一条修改记录", color = Ui2.muted, fontSize = 12.sp)
    Spacer(Modifier.height(4.dp))
  }
  OutlinedTextField(value = editText, onValueChange = onEditText, modifier = Modifier.fillMaxWidth(), minLines = 3)
}

/**
 * Saves a revision for one sentence and runs onSaved only when the controller reports success; a
 * toast reports either outcome.
 */
private suspend fun saveSentenceEdit(context: Context, sessionId: String, sequenceNo: Int, afterText: String, onSaved: () -> Unit) {
  if (TranscriptController.saveRevision(context, sessionId, sequenceNo, afterText)) {
    onSaved()
    Ui2Toast.show("已保存修改")
  } else {
    Ui2Toast.show("保存失败，请稍后再试")
  }
}

private suspend fun assignSpeaker(context: Context, target: UtteranceCacheEntity, profile: SpeakerProfileDto) {
  // Assigns the sentence to the profile by its utterance and profile ids, then names the profile
  // in the toast by its display name or, failing that, its label.
  val ok = TranscriptController.assignUtterance(context, target.utteranceId, profile.profileId)
  Ui2Toast.show(if (ok) "已指派给 ${profile.displayName ?: profile.displayLabel}" else "指派失败，请稍后再试")
}

/** 导出文件：写入 files/exports，经 FileProvider 交给系统分享。 */
private fun shareExportFile(context: Context, title: String, sentences: List<UtteranceCacheEntity>) {
  // mkdirs is a no-op when the folder exists, so repeated exports reuse files/exports.
  val dir = java.io.File(context.filesDir, "exports").apply { mkdirs() }
  // A '/' in the title becomes '_', so "a/b" yields "转写-a_b.txt" instead of a subfolder. An
  // earlier export with the same title is overwritten.
  val file = java.io.File(dir, "转写-${title.replace('/', '_')}.txt")
  file.writeText(TranscriptFormat.buildExportText(title, sentences), Charsets.UTF_8)
  // The authority must match a FileProvider declared for the app whose paths include this folder;
  // otherwise getUriForFile throws IllegalArgumentException.
  val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
  // The chooser intent gets FLAG_ACTIVITY_NEW_TASK so it can be started from a context that is not
  // an activity.
  context.startActivity(android.content.Intent.createChooser(android.content.Intent(android.content.Intent.ACTION_SEND).apply {
    type = "text/plain"
    putExtra(android.content.Intent.EXTRA_STREAM, uri)
    // Without the read grant, the app chosen in the share sheet could not open the content URI.
    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }, context.getString(com.ixrator.card.R.string.export_text)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Top bar with back, the session title and rename, refresh and export actions; it only forwards
 * taps to the given callbacks.
 */
@Composable
internal fun DetailTopBar(
  displayTitle: String,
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
    TextButton(onClick = onBack) { Text("返回") }
    // The weighted title takes the remaining width and is cut to one line, so long names never
    // push the buttons off screen.
    Text(
      displayTitle,
      modifier = Modifier.weight(1f),
      fontSize = 15.sp,
      fontWeight = FontWeight.Bold,
      maxLines = 1,
    )
    TextButton(onClick = onRename) { Text("重命名") }
    TextButton(onClick = onRefresh) { Text("刷新") }
    TextButton(onClick = onExport) { Text("导出") }
  }
}
