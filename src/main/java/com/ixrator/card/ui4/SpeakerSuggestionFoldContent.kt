/*
 * Renders the body of a fold that lists speaker-pair suggestions: a header with the range of
 * scores, one row per pair with merge and ignore actions, and a button that merges all of them.
 * Merges run as coroutines launched in the caller's scope. Ignoring only adds the suggestion's id
 * to the shared ignoredSuggestionIds state.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.SpeakerSuggestionDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.SpeakerSuggestionFoldContent(
    suggestions: List<SpeakerSuggestionDto>,
    scope: CoroutineScope,
    context: Context,
    ignoredSuggestionIds: MutableState<Set<String>>,
) {
    // minOf and maxOf throw NoSuchElementException on an empty list, so callers must pass at least
    // one suggestion.
    val min = suggestions.minOf { it.score }
    val max = suggestions.maxOf { it.score }
    // Scores become percentages by truncation, so scores of 0.834 and 0.91 show as 83%~91%.
    Text(
        "以下是可能是同一个人的声音（相似度 ${(min * 100).toInt()}%~${(max * 100).toInt()}%），确认合并后，两个人的句子会归到一个人。",
        color = Ui4.muted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
    Spacer(Modifier.height(6.dp))
    suggestions.forEach { s ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the label whatever width the two action texts leave, which keeps the
            // actions at the row's end.
            Text(
                "${s.profileA.displayLabel} ↔ ${s.profileB.displayLabel} · ${(s.score * 100).toInt()}%",
                modifier = Modifier.weight(1f),
                fontSize = 13.sp
            )
            val merge = remember { MutableInteractionSource() }
            // A null indication turns off the press ripple, and the click launches a merge of this
            // one pair.
            Text("合并", color = Ui4.accent, fontSize = 12.sp, modifier = Modifier.clickable(merge, null) {
                scope.launch(block = ApplySuggestionAction(context, s))
            }.padding(4.dp))
            val ignore = remember { MutableInteractionSource() }
            Text("忽略", color = Ui4.muted, fontSize = 12.sp, modifier = Modifier.clickable(ignore, null) {
                // Because this is a Set, repeated taps add nothing new, and assigning a new set to
                // value notifies Compose readers of the change.
                ignoredSuggestionIds.value = ignoredSuggestionIds.value + s.suggestionId
            }.padding(4.dp))
        }
    }
    Spacer(Modifier.height(4.dp))
    Ui4PrimaryPill("全部确认合并") { scope.launch(block = ApplyAllSuggestionsAction(context)) }
}
