package com.ixrator.card.ui3

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptFormat

@Composable
fun LazyItemScope.DetailPage3ItemContent(
    state: MutableState<TranscriptController.DetailUiState?>,
    localQuery: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A missing state or transcript state falls back to "NO_TRANSCRIPT", so statusLabel always
        // receives a non-null string.
        val transcriptState = state.value?.transcriptState ?: "NO_TRANSCRIPT"
        // The model name is appended only when present; e.g. label "L" with model "m1" gives "L ·
        // m1", otherwise the label stands alone.
        val statusLine = TranscriptFormat.statusLabel(transcriptState) +
            (state.value?.modelName?.let { " · $it" } ?: "")
        Text(statusLine, color = Ui3.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // Every keystroke writes straight into the caller's localQuery, so anything reading that
        // state sees the query as typed; the field holds no text of its own.
        OutlinedTextField(
            value = localQuery.value,
            onValueChange = { localQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("搜索本段内容…", color = Ui3.muted, fontSize = 13.sp) },
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedBorderColor = Ui3.accent,
                unfocusedBorderColor = Ui3.border
            )
        )
        Spacer(Modifier.height(10.dp))
    }
}
