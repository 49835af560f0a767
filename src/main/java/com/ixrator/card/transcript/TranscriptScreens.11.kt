package com.ixrator.card.transcript

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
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
import kotlinx.coroutines.launch

// Journal screen: back button, generate button, title, and the journal card or its loading and error text.
@Composable
fun JournalScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by remember { TranscriptController.journalState }
    var generating by remember { mutableStateOf(false) }

    // The `Unit` key runs the load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { TranscriptController.loadJournal(context) }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← 返回") }
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = {
                    generating = true
                    scope.launch {
                        val journal = JournaEngine.getOrGenerate(context)
                        // Writing the shared state directly replaces whatever `loadJournal`
                        // produced, with loading cleared and the error reset to null.
                        TranscriptController.journalState.value = TranscriptController.JournalUiState(
                            false, journal, null)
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

        // Copying the delegated state into a local val lets the branches below smart-cast it. A
        // `by` property can't be smart-cast, so `s.journal` would not compile as non-null without
        // this.
        val s = state
        when {
            // A null state, before the first load sets it, shows the same loading text as an
            // explicit loading flag.
            s == null || s.loading -> Text("加载中…", fontSize = 14.sp)
            // A journal always takes precedence over an error. The error text shows only when
            // there is no journal to display.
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
                        Text(s.journal.journal, fontSize = 15.sp, lineHeight = 24.sp)
                        // The mood line and the highlights block are left out entirely when blank
                        // or empty, spacers included.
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
