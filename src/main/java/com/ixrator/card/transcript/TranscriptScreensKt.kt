package com.ixrator.card.transcript

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.ixrator.card.db.CardDatabase
import com.ixrator.card.db.UtteranceCacheEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

// State readers and writers used by the transcript detail screen, its rename, export and
// jump-to-utterance actions, and the share helper that writes and sends an export file.

private suspend fun detailRenameTask(context: Context, sessionId: String) {
    val dao = CardDatabase.getInstance(context).recordingSessionDao()
    dao.updateDisplayTitleManual(sessionId, "", System.currentTimeMillis())
}

private suspend fun detailJumpTask(context: Context, sessionId: String, seq: Int) {
    // No seek happens if the session has no cached index or the index has no entry for this
    // sequence number, and the user is not told.
    val ms = TranscriptPlayerController.get().expandedCacheIndex(sessionId)?.get(seq)
    if (ms != null) TranscriptPlayerController.get().seek(context, sessionId, ms)
}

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

private fun openRenameDialog(
    displayTitle: String,
    renameInput: MutableState<String>,
    renameDialog: MutableState<Boolean>,
) {
    // The input is filled with the current title before the dialog is shown, so it opens already
    // holding that title.
    setRenameInput(renameInput, displayTitle)
    setRenameDialog(renameDialog, true)
}

private fun launchDetailRename(scope: CoroutineScope, context: Context, sessionId: String) {
    scope.launch { detailRenameTask(context, sessionId) }
}

private fun exportSentences(context: Context, state: MutableState<TranscriptController.DetailUiState?>) {
    val d = detailStateOf(state) ?: return
    // An empty transcript exports nothing, with no message.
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
    val cur = detailStateOf(state)
    // The jump uses the first sentence whose id matches. If the detail state is null or nothing
    // matches, a toast is shown instead.
    val seq = cur?.sentences?.firstOrNull { it.utteranceId == utteranceId }?.sequenceNo
    if (seq != null) {
        scope.launch { detailJumpTask(context, sessionId, seq) }
    } else {
        Toast.makeText(context, "未找到对应句子", Toast.LENGTH_SHORT).show()
    }
}

private fun shareExport(context: Context, title: String, sentences: List<com.ixrator.card.db.UtteranceCacheEntity>) {
    try {
        val text = TranscriptFormat.buildExportText(title, sentences)
        val dir = File(context.filesDir, "exports").apply { mkdirs() }
        // Files are named by millisecond time, so two exports in the same millisecond write the
        // same file.
        val file = File(dir, "transcript-${System.currentTimeMillis()}.txt")
        file.writeText(text, Charsets.UTF_8)
        // The authority must match a FileProvider declared for this package, and the exports
        // directory must be one of its shared paths. Otherwise this throws, and the catch below
        // shows it as a failed export.
        val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Receivers that read only the text extra get at most the first 2000 characters. The
            // full text is in the attached file.
            putExtra(Intent.EXTRA_TEXT, text.take(2000))
            // Without this grant the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "导出转写"))
    } catch (e: Exception) {
        Toast.makeText(context, "导出失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}
