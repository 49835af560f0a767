/*
 * Wraps the suggestion list in a collapsible fold inside a lazy list item. The fold's title shows
 * how many groups there are, and every argument is passed unchanged to
 * SpeakerSuggestionFoldContent.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixrator.card.transcript.SpeakerSuggestionDto
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.SpeakerSuggestionsItem(
    suggestions: List<SpeakerSuggestionDto>,
    scope: CoroutineScope,
    context: Context,
    ignoredSuggestionIds: MutableState<Set<String>>,
) {
    // The fold starts expanded. Because the flag is held by remember, it survives recomposition
    // but resets if the item leaves composition.
    var open by remember { mutableStateOf(true) }
    Ui4Fold(
        open,
        { open = !open },
        "🔊",
        Ui4.teal,
        "声纹匹配建议（${suggestions.size} 组）",
        content = {
            SpeakerSuggestionFoldContent(suggestions, scope, context, ignoredSuggestionIds)
        }
    )
    // This gap below the fold separates it from the next item in the list.
    Spacer(Modifier.height(12.dp))
}
