/*
 * Shows, inside a lazy list, a card that folds open or shut and lists voice-print match
 * suggestions, each pairing two speaker profiles with a similarity score. Each row can start a
 * coroutine in the caller's scope to apply that one suggestion, or add its id to the ignored set
 * the caller owns. A pill at the bottom starts applying all suggestions. The fold state lives in
 * this item, so it resets if the item leaves composition.
 */
package com.ixrator.card.ui3

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.SpeakerSuggestionDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 声纹匹配建议条目：可折叠列表，支持逐条合并、忽略或全部确认合并。
 */
@Composable
internal fun LazyItemScope.SpeakerSuggestionsItem(
    suggestions: List<SpeakerSuggestionDto>,
    scope: CoroutineScope,
    context: Context,
    ignoredSuggestionIds: MutableState<Set<String>>,
) {
        // Starts true and is passed as expanded, so the card first shows open.
        var suggFold by remember { mutableStateOf(true) }
        Ui3Fold(expanded = suggFold, onToggle = { suggFold = !suggFold}, icon = "\uD83D\uDD0A", iconColor = Ui3.teal, title = "声纹匹配建议（${suggestions.size} 组）") {
                // minOf and maxOf throw on an empty list, so callers must pass at least one
                // suggestion. Scores are multiplied by 100 and cut down by toInt, so 0.876 shows
                // as 87%.
                Text("以下是可能是同一个人的声音（相似度 ${(suggestions.minOf { it.score } * 100.0).toInt()}%~${(suggestions.maxOf { it.score } * 100.0).toInt()}%），确认合并后，两个人的句子会归到一个人。", color = Ui3.muted, fontSize = 12.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(6.dp))
                suggestions.forEach { sugg ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text("${sugg.profileA.displayLabel} ↔ ${sugg.profileB.displayLabel} · ${(sugg.score * 100.0).toInt()}%", modifier = Modifier.weight(1f), fontSize = 13.sp)
                        // 无点击波纹
                        Text("合并", color = Ui3.accent, fontSize = 12.sp, modifier = Modifier.clickable (interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = remember(scope, context, sugg) {
                            {
                                // Runs in the caller's scope, so it outlives this item's
                                // composition, and each tap starts a new launch.
                                scope.launch { applySuggestionAndToast(context, sugg) }
                            }
                        }).padding(4.dp))
                        Text("忽略", color = Ui3.muted, fontSize = 12.sp, modifier = Modifier.clickable (interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = remember(sugg) {
                            {
                                // Adding to the set builds a new set and reassigns value, which is
                                // what tells Compose to recompose. An id already present leaves
                                // the set as it was.
                                ignoredSuggestionIds.value = ignoredSuggestionIds.value + sugg.suggestionId
                            }
                        }).padding(4.dp))
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Keyed on scope and context, so the lambda keeps its identity across
                // recompositions.
                Ui3PrimaryPill(text = "全部确认合并", onClick = remember(scope, context) {
                    { scope.launch { applyAllSuggestionsAndToast(context) } }
                })
            }
        // Sits outside the fold, so the gap stays when the card is collapsed.
        Spacer(Modifier.height(12.dp))
}
