package com.ixrator.card.transcript

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.db.UtteranceCacheEntity
import kotlinx.coroutines.launch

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
    val scope = rememberCoroutineScope()
    // The state is owned by TranscriptController, and reading it through the delegate recomposes
    // this card whenever it changes.
    val s by remember { TranscriptController.aiContentsState }
    var expanded by remember { mutableStateOf(true) }
    // 正在编辑的条目；null=未在编辑。
    var editing by remember { mutableStateOf<ContentItemDto?>(null) }
    var editText by remember { mutableStateOf("") }
    // 整理进行中，期间禁用“整理本段”按钮
    var busy by remember { mutableStateOf(false) }

    // sessionId 变化时重新加载本段的 AI 整理结果
    LaunchedEffect(sessionId) {
        // When sessionId changes, the previous load is cancelled and this effect restarts for the
        // new segment.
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
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Reset in finally so the button re-enables even if organizing
                                // throws or the scope is cancelled when the card leaves
                                // composition.
                                busy = true
                                try {
                                    callOrganize(context, sessionId, sentences)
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
                // Null means no load has reported yet, so it is treated like loading.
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
                    // This branch also covers a non-null state whose items are null with no error,
                    // which renders as an empty list.
                    AiItemsList(
                        items = s?.items.orEmpty(),
                        onJumpToUtterance = onJumpToUtterance,
                        onEdit = { editing = it },
                        onAction = { it, act, n ->
                            scope.launch {
                                // Launched on the composition scope, so a pending action is
                                // cancelled if the card leaves the screen.
                                handleAiAction(context, it, act, n, sessionId)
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
                        // Blank input is rejected after trimming, and the dialog stays open.
                        Toast.makeText(context, "内容不能为空", Toast.LENGTH_SHORT).show()
                        return@TextButton
                    }
                    scope.launch {
                        saveAiItemEdit(context, item, txt, sessionId)
                        // The dialog closes only after the save returns, not as soon as it is
                        // tapped.
                        editing = null
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("取消") } },
            title = { Text("编辑") },
            text = {
                Column {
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
