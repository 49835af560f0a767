@file:JvmName("TranscriptScreensKt")
@file:OptIn(ExperimentalMaterial3Api::class)

package com.ixrator.card.transcript

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixrator.card.IxraTorCardApplication
import kotlinx.coroutines.launch

@Composable
fun JournalScreen(
    onBack: () -> Unit
) {
    var state by remember { mutableStateOf(TranscriptController.JournalUiState()) }
    var generating by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Runs once when the screen enters composition. Until it returns, the default JournalUiState
    // is shown.
    LaunchedEffect(Unit) { state = TranscriptController.loadJournal(context) }
    Scaffold(
        topBar = { TopAppBar(title = { Text("日记摘要") }, navigationIcon = { TextButton(onClick = onBack) { Text("返回") } }) }
    ) { innerPadding ->
        if (!state.isPro) {
            EmptyHint("日记摘要为 PRO 功能", Modifier.padding(innerPadding))
            // Leaves the content lambda early, so non-PRO users never build the list or the
            // generate button.
            return@Scaffold
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(innerPadding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Button(
                    onClick = {
                        // Regenerates today's journal, then reloads the list
                        scope.launch {
                            // The flag disables the button while a generation runs, so a second
                            // tap cannot start an overlapping request.
                            generating = true
                            runCatching { IxraTorCardApplication.createApp(context).container.aiOrganizeService.getJournalSummary(context, force = true) }
                                .onSuccess { Toast.makeText(context, "今日日记已生成", Toast.LENGTH_SHORT).show() }
                                .onFailure { Toast.makeText(context, it.message ?: "生成失败", Toast.LENGTH_SHORT).show() }
                            // This runs after success or failure alike, because runCatching turns
                            // a thrown error into onFailure instead of leaving the coroutine.
                            generating = false
                            // The list reloads whether or not generation succeeded.
                            state = TranscriptController.loadJournal(context)
                        }
                    },
                    enabled = !generating,
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "生成今日日记" }
                ) { Text(if (generating) "生成中…" else "生成今日日记") }
            }
            item { Text("今天", color = Color(0xFFFF9800), style = MaterialTheme.typography.titleMedium) }
            if (state.today.isEmpty()) item { Card { Text("今天暂无日记摘要。", modifier = Modifier.padding(16.dp)) } }
            else items(state.today, key = { it.summary_id }) { day -> JournalDayCard(day) }
            // The history header appears only when there are entries beneath it.
            if (state.history.isNotEmpty()) {
                item { Text("历史记录", style = MaterialTheme.typography.titleMedium) }
                items(state.history, key = { it.summary_id }) { day -> JournalDayCard(day) }
            }
        }
    }
}
