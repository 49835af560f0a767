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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Card listing server-side transcript sessions, with interval settings, manual upload and refresh,
 * and per-session open or retry. onOpenSession receives the sessionId of the tapped row.
 */
@Composable
fun TranscriptCard(onOpenSession: (String) -> Unit) {
    val context = LocalContext.current
    // Reading .value of this shared state during composition makes the card recompose whenever the
    // controller publishes a new list.
    val sessionsState = remember { TranscriptController.sessionsState }
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    var showIntervalDialog by remember { mutableStateOf(false) }
    var intervalInput by remember { mutableStateOf("") }

    // Poll the session list and interval setting every 30 s while shown.
    LaunchedEffect(Unit) {
        // Runs until the card leaves composition, which cancels this effect. Both the list and the
        // interval are re-read each pass, so changes made elsewhere show up within 30 s.
        while (true) {
            TranscriptController.refreshSessions(context)
            TranscriptController.loadTranscriptionInterval(context)
            delay(30_000L)
        }
    }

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
                            Toast.makeText(
                                context,
                                "请输入 1~1440 之间的分钟数",
                                Toast.LENGTH_SHORT,
                            ).show()
                            // Invalid input keeps the dialog open and skips the save.
                            return@TextButton
                        }
                        scope.launch {
                            // The dialog closes only when the save reports success. On failure it
                            // stays open with the typed value so the user can try again.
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

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "服务器转写",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp
                )
                Spacer(Modifier.weight(1f))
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

            // Null until the first load finishes; the label shows a dash in that case.
            val intervalMinutes = TranscriptController.transcriptionIntervalState.value
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "自动转写间隔：${intervalMinutes?.toString() ?: "—"} 分钟",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
                Spacer(Modifier.width(4.dp))
                TextButton(onClick = {
                    intervalInput = (intervalMinutes ?: 30).toString()
                    showIntervalDialog = true
                }) {
                    Text("修改")
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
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
                Button(onClick = { scope.launch { TranscriptController.refreshSessions(context) } }) {
                    Text("立即刷新")
                }
            }

            Spacer(Modifier.height(8.dp))

            when {
                // Branch order matters: null or loading wins first, then the unpaired case, then
                // an error with nothing cached, then a plain empty list. Only the last branch
                // shows sessions, so an error that still has sessions lands there as a stale-cache
                // warning.
                sessionsState.value == null || sessionsState.value!!.loading -> {
                    Text(text = "加载中…", fontSize = 14.sp)
                }
                sessionsState.value!!.error == "not_paired" -> {
                    Text(
                        text = "尚未配对服务器，请先在“上传与配对”中完成配对",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                }
                sessionsState.value!!.error != null &&
                    sessionsState.value!!.sessions.isEmpty() -> {
                    Text(
                        text = "连接服务器失败：${sessionsState.value!!.error}（请检查网络后点刷新）",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 14.sp
                    )
                }
                sessionsState.value!!.sessions.isEmpty() -> {
                    Text(
                        text = "还没有上传过录音",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                }
                else -> {
                    val st = sessionsState.value!!
                    // Reaching here with an error means the sessions are a kept copy from an
                    // earlier fetch, so the list is shown under a warning instead of being hidden.
                    if (st.error != null) {
                        Text(
                            text = "服务器暂不可用，显示上次缓存（${st.error}）",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    if (!expanded) {
                        TextButton(onClick = { expanded = true }) {
                            Text("查看转写（服务器）")
                        }
                    } else {
                        TextButton(onClick = { expanded = false }) { Text("收起") }
                        Spacer(Modifier.height(8.dp))
                        // At most 20 rows are drawn. Sessions after the first 20 are not reachable
                        // from this card.
                        st.sessions.take(20).forEach { item ->
                            TranscriptSessionRow(
                                item = item,
                                onOpen = { onOpenSession(item.sessionId) },
                                onRetry = {
                                    // Only sessions with a failed task can be retried.
                                    val taskId = item.failedTaskId
                                    if (taskId != null) {
                                        // Runs in the card's scope, so a retry still in flight is
                                        // cancelled if the card leaves composition.
                                        scope.launch { TranscriptController.retryTask(context, taskId) }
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
