package com.ixrator.card.transcript

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

// Search card: a query field, a date filter toggle with its two date fields, and the results
// list or the status message that matches the current search state.
@Composable
fun SearchTranscriptCard(onOpenResult: (sessionId: String, sequenceNo: Int) -> Unit) {
    val context = LocalContext.current
    val searchState by remember { TranscriptController.searchState }
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var useDate by remember { mutableStateOf(false) }
    var dateFrom by remember { mutableStateOf("") }
    var dateTo by remember { mutableStateOf("") }
    fun runSearch() {
        scope.launch {
            val to = if (useDate) dateTo else ""
            val from = if (useDate) dateFrom else ""
            // The single-day date argument is always empty. The range applies only while the
            // filter is shown, so dates left in the hidden fields never narrow a search.
            TranscriptController.loadSearch(context, query, date = "", dateFrom = from, dateTo = to)
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = "搜索全部转写", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text("输入关键词") },
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Turning the filter off only hides the date fields and keeps their text. Turning
                // it back on restores the earlier range.
                TextButton(onClick = { useDate = !useDate }) {
                    Text(if (useDate) "清除日期筛选" else "按日期筛选")
                }
                Spacer(modifier = Modifier.weight(1f))
                // The button stays disabled for a blank query, so a date range alone cannot start
                // a search.
                Button(
                    onClick = { runSearch() },
                    enabled = query.isNotBlank(),
                    modifier = Modifier.height(36.dp),
                ) { Text("搜索") }
            }
            if (useDate) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedTextField(
                        value = dateFrom,
                        onValueChange = { dateFrom = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = { Text("开始 YYYY-MM-DD") },
                    )
                    OutlinedTextField(
                        value = dateTo,
                        onValueChange = { dateTo = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = { Text("结束 YYYY-MM-DD") },
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The delegated value is copied into a local so the checks below can smart-cast it.
            // Each branch then reads one consistent snapshot.
            val state = searchState
            // Branch order matters. Loading wins over a leftover error or result list, and an
            // error wins over an empty result, so only one message shows at a time.
            when {
                state == null -> Text(
                    text = "可搜索全部录音中的句子；点结果跳转到对应位置",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                state.loading -> Text("搜索中…", fontSize = 14.sp)
                state.error != null -> Text(
                    "搜索失败：${state.error}",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 14.sp,
                )
                // The message quotes the query the results belong to, not the text field. The
                // field may have been edited since the search ran.
                state.results.isEmpty() -> Text(
                    "没有找到包含“${state.query}”的句子",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
                else -> {
                    // The count is the full result size, while the rows are capped at 50. For
                    // example, 80 results shows "找到 80 条" with 50 rows.
                    val count = state.results.size
                    Text(
                        text = "找到 $count 条（最多显示 50 条）",
                        fontSize = 12.sp,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    state.results.take(50).forEach { r ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onOpenResult(r.sessionId, r.sequenceNo) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                val meta =
                                    TranscriptFormat.formatSessionTime(TranscriptFormat.parseServerTimeMs(r.sessionStartedAt)) +
                                        " · " + TranscriptFormat.speakerDisplay(r.speakerLabel)
                                Text(
                                    text = meta,
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // Highlighting also uses the searched query, so the marks match
                                // what the server matched even after the field changes.
                                HighlightedText(
                                    text = r.displayText,
                                    query = state.query,
                                    fontSize = 14.sp,
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                    }
                }
            }
        }
    }
}
