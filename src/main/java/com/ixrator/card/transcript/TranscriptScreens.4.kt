package com.ixrator.card.transcript

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.PlaybackPrefs
import com.ixrator.card.db.UtteranceCacheEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TranscriptDetailScreen(
    sessionId: String,
    focusSequenceNo: Int? = null,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps the controller's State object itself, so reading it through the delegate
    // recomposes this screen when the controller updates it.
    val state by remember { TranscriptController.detailState }
    val playerState by remember { TranscriptPlayerController.state }
    val scope = rememberCoroutineScope()
    var showHistory by remember { mutableStateOf(false) }
    var showDiff by remember { mutableStateOf(false) }
    var editingSequenceNo by remember { mutableStateOf<Int?>(null) }
    var editText by remember { mutableStateOf("") }
    var localQuery by remember { mutableStateOf("") }
    // 正在指定真人的那句话（点发言人弹出选人）。
    var assignTarget by remember { mutableStateOf<UtteranceCacheEntity?>(null) }

    // Open the session, then reload it every 30 seconds.
    LaunchedEffect(sessionId) {
        // Runs until sessionId changes or the screen leaves composition, which cancels the delay.
        // Every pass reuses the initial focusSequenceNo, so each reload asks for that sentence
        // again. Only this loop refreshes a PROCESSING transcript.
        while (true) {
            TranscriptController.openSession(context, sessionId, focusSequenceNo)
            delay(30_000)
        }
    }
    // Keyed on showHistory, so history is fetched each time the dialog opens. Closing the dialog
    // reruns the effect, but it does nothing.
    LaunchedEffect(showHistory) {
        if (showHistory) TranscriptController.loadHistory(context, sessionId)
    }

    // Edit dialog
    editingSequenceNo?.let { seqNo ->
        val item = state?.sentences?.firstOrNull { it.sequenceNo == seqNo }
        AlertDialog(
            onDismissRequest = { editingSequenceNo = null },
            title = { Text("修改这句话（第 ${seqNo + 1} 句）") },
            text = {
                Column {
                    // Saving an already revised sentence adds another revision rather than
                    // replacing the last one.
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
                        // The dialog stays open until submitEdit returns.
                        TranscriptController.submitEdit(context, sessionId, seqNo, editText)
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
        val hist = TranscriptController.historyState.value
        AlertDialog(
            onDismissRequest = { showHistory = false },
            confirmButton = { TextButton(onClick = { showHistory = false }) { Text("关闭") } },
            title = { Text("修改记录") },
            text = {
                if (hist == null) Text("暂无修改记录", fontSize = 14.sp)
                else Column(Modifier.fillMaxWidth().height(400.dp).verticalScroll(rememberScrollState())) {
                    if (hist.utteranceRevisions.isEmpty()) Text("还没有修改过任何句子", fontSize = 14.sp)
                    else hist.utteranceRevisions.forEach { ur ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Column(Modifier.padding(10.dp)) {
                                Text("第 ${ur.sequenceNo + 1} 句（revision ${ur.revisionNo}）", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Spacer(Modifier.height(4.dp))
                                Text("修改前：${ur.oldText}", fontSize = 13.sp)
                                Text("修改后：${ur.newText}", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
            }
        )
    }

    // 重命名对话框：改名只保存在本机（不改服务端），同步显示在录音列表和详情页。
    var showRename by remember { mutableStateOf(false) }
    var renameText by remember { mutableStateOf("") }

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
    // The custom name from local prefs wins. Without state the time is formatted from 0. If that
    // formats blank, the first 8 characters of sessionId are used. The prefs are read on every
    // recomposition, so closing the rename dialog picks up the new name.
    val title = PlaybackPrefs.sessionTitle(context, sessionId) ?: defaultTitle

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
            // The field starts with whatever title is showing, custom or default.
            TextButton(onClick = { renameText = title; showRename = true }) { Text("改名") }
            // Passes no focus, unlike the polling loop.
            TextButton(onClick = {
                scope.launch { TranscriptController.openSession(context, sessionId, null) }
            }) { Text("刷新") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = { showHistory = true }) { Text("修改记录") }
            TextButton(onClick = { showDiff = !showDiff }) { Text(if (showDiff) "对比：开" else "对比") }
            TextButton(onClick = {
                // 复制全文到剪贴板。
                val text = state?.sentences?.joinToString("\n") { it.displayText ?: "" }.orEmpty()
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("transcript", text))
                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            }) { Text("复制") }
        }
        Spacer(Modifier.height(4.dp))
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
        // With no state yet, the organize card gets an empty list.
        val sentences = state?.sentences ?: emptyList()
        AiOrganizeCard(context, sessionId, sentences) { result ->
            scope.launch {
                // Reloads with the focus currently in state, not the initial one. The toast below
                // fires at once, before this reload finishes.
                TranscriptController.openSession(context, sessionId, state?.focusSequenceNo)
            }
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show()
        }
        Spacer(Modifier.height(8.dp))

        // The delegated state property can't be smart-cast, so it is copied to a local before the
        // null checks below.
        val s = state
        // Branch order matters. Loading wins first. Error, PROCESSING and FAILED messages appear
        // only when there are no sentences. With cached sentences, control falls to the else
        // branch, which shows them under an error banner. A COMPLETED session with no sentences
        // also reaches else and renders an empty list.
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
                s.modelName?.let { Text("模型：$it", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp); Spacer(Modifier.height(4.dp)) }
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
