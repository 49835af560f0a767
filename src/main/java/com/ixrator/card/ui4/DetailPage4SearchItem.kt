/*
 * Renders, inside a lazy list item, a one-line summary of a transcript session followed by a
 * search field. The summary joins the session start time (or a short session id), the total length
 * taken from the sentences, a status label and the model name with " · ". The query is held in the
 * caller's MutableState, so every edit and the clear action write straight to whoever owns it.
 */
package com.ixrator.card.ui4

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptFormat

@Composable
private fun LazyItemScope.DetailPage4SearchItem(
    sentences: List<UtteranceCacheEntity>,
    state: TranscriptController.DetailUiState?,
    sessionId: String,
    localQuery: MutableState<String>,
) {
    // Delegating to localQuery rather than a local remember means the text survives only as long
    // as the caller keeps that state.
    var query by localQuery
    Column(Modifier.padding(horizontal = 16.dp)) {
        // subline : 时间 · 耗时 · 状态 · model
        val durMs = sentences.maxOfOrNull { it.endOffsetMs }
        // A null state passes 0 as the start time.
        val timeStr = TranscriptFormat.formatSessionTime(state?.sessionStartedAtMs ?: 0)
        val meta = buildString {
            // A blank formatted time falls back to the first 8 characters of sessionId, or the
            // whole id if it is shorter.
            append(timeStr.ifBlank { sessionId.take(8) })
            // For sentences ending at 1200 and 65000 ms, 65000 is formatted.
            if (durMs != null) append(" · ").append(TranscriptFormat.formatTimeMs(durMs))
            // A null state or a null transcriptState is labelled as "NO_TRANSCRIPT".
            append(" · ").append(TranscriptFormat.statusLabel(state?.transcriptState ?: "NO_TRANSCRIPT"))
            // The model segment appears only when a model name is present.
            state?.modelName?.let { append(" · ").append(it) }
        }
        Text(meta, color = Ui4.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))

        // 搜索框
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("在本文中搜索") },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // The clear mark shows only while the query is non-empty, has no ripple, and
                    // removes itself by emptying the query.
                    Text(
                        "✕",
                        modifier = Modifier
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { query = "" }
                            .padding(8.dp),
                        color = Ui4.muted,
                        fontSize = 15.sp,
                    )
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Ui4.accent,
                unfocusedBorderColor = Ui4.border,
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
            ),
        )
        Spacer(Modifier.height(10.dp))
    }
}
