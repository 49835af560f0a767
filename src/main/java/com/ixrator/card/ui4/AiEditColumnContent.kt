/*
 * Shows the editing area for one AI content item inside a column: the item's title as a small
 * muted label, a gap, then a full-width outlined text field bound to a MutableState that the
 * caller owns.
 */
package com.ixrator.card.ui4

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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.ContentItemDto

@Composable
internal fun ColumnScope.AiEditColumnContent(item: ContentItemDto, aiEditText: MutableState<String>) {
    Text(text = item.title, color = Ui4.muted, fontSize = 12.sp)
    Spacer(Modifier.height(6.dp))
    // Each keystroke writes straight into aiEditText, which recomposes the field, while minLines 2
    // and the 80 dp minimum height keep an empty field visibly tall.
    OutlinedTextField(
        value = aiEditText.value, onValueChange = { aiEditText.value = it },
        modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 14.sp),
        minLines = 2,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = androidx.compose.ui.graphics.Color.White,
            unfocusedContainerColor = androidx.compose.ui.graphics.Color.White,
            focusedBorderColor = Ui4.accent,
            unfocusedBorderColor = Ui4.border
        )
    )
}
