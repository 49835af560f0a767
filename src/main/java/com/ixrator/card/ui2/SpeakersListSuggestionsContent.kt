/*
 * Renders speaker-merge suggestions inside a Column: a header with the range of similarity scores,
 * then one row per suggestion showing the two profile labels, its percentage, a confirm button and
 * an ignore button, then a button that applies every suggestion. Confirm actions launch coroutines
 * on the given scope that call TranscriptController and report the result through Ui2Toast. Ignore
 * only adds the suggestion's id to the shared ignoredSuggestionIds state and leaves filtering to
 * whoever reads that set.
 */
package com.ixrator.card.ui2

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.SpeakerSuggestionDto
import com.ixrator.card.transcript.TranscriptController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
class SpeakersListSuggestionsContent(
    private val suggestions: List<SpeakerSuggestionDto>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val ignoredSuggestionIds: MutableState<Set<String>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // minOf and maxOf throw on an empty list, so suggestions must hold at least one entry;
        // scores are scaled and truncated, e.g. 0.876 gives 87.
        val minPct = (suggestions.minOf { it.score } * 100).toInt()
        val maxPct = (suggestions.maxOf { it.score } * 100).toInt()
        Text(
            text = "以下是可能是同一个人的声音（相似度 $minPct%~$maxPct%），确认合并后，两个人的句子会归到一个人。",
            color = Ui2.muted, fontSize = 12.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(6.dp))
        suggestions.forEach { s ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${s.profileA.displayLabel} ↔ ${s.profileB.displayLabel} · ${(s.score * 100).toInt()}%",
                    modifier = Modifier.weight(1f), fontSize = 13.sp)
                TextButton(
                    onClick = {
                        scope.launch {
                            // ok picks the toast text: the merged message on true, the
                            // failed-or-expired message otherwise.
                            val ok = TranscriptController.applySuggestion(context, s.suggestionId)
                            Ui2Toast.show(if (ok) "已合并" else "合并失败或已过期")
                        }
                    },
                    contentPadding = PaddingValues(4.dp)
                ) { Text("确认", fontSize = 12.sp, color = Ui2.green) }
                TextButton(
                    onClick = {
                        ignoredSuggestionIds.value = ignoredSuggestionIds.value + s.suggestionId
                    },
                    contentPadding = PaddingValues(4.dp)
                ) { Text("忽略", fontSize = 12.sp, color = Ui2.muted) }
            }
        }
        Spacer(Modifier.height(4.dp))
        ModalPrimaryButton("全部确认合并", onClick = {
            scope.launch {
                // n is the number of merged groups; zero or less shows the nothing-to-merge toast.
                val n = TranscriptController.applyAllSuggestions(context)
                Ui2Toast.show(if (n > 0) "已合并 $n 组" else "没有可合并的")
            }
        })
    }
}
