/*
 * Draws the detail page header row: a transcript status line and a single-line search box. The
 * status is read from the shared detail state. The box reads and writes the localQuery state it
 * was given, so typing updates anything else that observes that state. Content must be called
 * inside a lazy list item scope.
 */
package com.ixrator.card.ui2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptFormat

internal class DetailPageSearchItem(
    private val state: MutableState<TranscriptController.DetailUiState?>,
    private val localQuery: MutableState<String>,
) {
    @Composable
    internal fun LazyItemScope.Content() {
        Column(Modifier.padding(horizontal = 16.dp)) {
            // With no state loaded, the label falls back to the NO_TRANSCRIPT status. A model
            // name, when present, is added after a " · " separator, for example the status label
            // followed by " · " and the model name.
            val statusLabel =
                TranscriptFormat.statusLabel(state.value?.transcriptState ?: "NO_TRANSCRIPT") +
                    (state.value?.modelName?.let { " · $it" } ?: "")
            Text(statusLabel, fontSize = 12.sp, color = Ui2.muted)
            Spacer(Modifier.height(8.dp))

            val query = localQuery.value
            // Remembered without keys, so one lambda is kept across recompositions of this item.
            // It writes straight into localQuery, and the next recomposition reads the new query
            // back.
            val onQuery = remember { { value: String ->
                localQuery.value = value
            } }
            OutlinedTextField(
                value = query,
                onValueChange = onQuery,
                modifier = Modifier.fillMaxWidth(),
                placeholder = DetailPageSingletons.getSearchPlaceholder(),
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = Ui2.accent,
                    unfocusedBorderColor = Ui2.border,
                ),
            )
            Spacer(Modifier.height(10.dp))
        }
    }
}
