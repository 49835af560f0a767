/*
 * Shows one content item as a small muted title above a white outlined text box at least 80 dp
 * tall, laid out inside a column. The box reads and writes a MutableState it does not own, so each
 * keystroke updates the caller's draft directly.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixrator.card.transcript.ContentItemDto

/**
 * Implements the composable ColumnScope function type, so an instance can be passed straight in as
 * column content; the scope argument is not used.
 */
internal class AiEditSection(
	private val item: ContentItemDto,
	private val aiEditText: MutableState<String>
) : @Composable
(ColumnScope) -> Unit {
	@Composable override fun invoke(columnScope: ColumnScope) {
		Text(text = item.title, color = Ui3.muted, fontSize = 12.sp)
		Spacer(Modifier.height(6.dp))
		// minLines = 2 and the 80 dp floor keep an empty box tall, and with no line limit it keeps
		// growing as the text wraps.
		OutlinedTextField(
			value = aiEditText.value, onValueChange = { aiEditText.value = it }, modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp), minLines = 2, shape = RoundedCornerShape(10.dp),
			colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, focusedBorderColor = Ui3.accent, unfocusedBorderColor = Ui3.border),
			textStyle = TextStyle(fontSize = 14.sp)
		)
	}
}
