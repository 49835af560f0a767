package com.ixrator.card.ui4

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── 搜索栏 ─────────────────────────────────────
@Composable
fun SearchBar4(
    query: String, onQueryChange: (String) -> Unit,
    dateFrom: String, onDateFromChange: (String) -> Unit,
    dateTo: String,   onDateToChange: (String) -> Unit,
    onClear: () -> Unit,
) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                .clip(RoundedCornerShape(Ui4.rSearch.dp))
                .background(Ui4.surface).padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("🔍", color = Ui4.muted, fontSize = 15.sp)
            Spacer(Modifier.width(8.dp))
            BasicTextField(
                value = query, onValueChange = onQueryChange,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = Ui4.text, fontSize = 14.sp),
                singleLine = true, cursorBrush = SolidColor(Ui4.accent),
                decorationBox = { inner ->
                    Box {
                        // The placeholder is drawn before inner(), so the cursor renders on top of
                        // it. It shows only while the query is empty.
                        if (query.isEmpty()) Text("搜索录音、句子或日期…", color = Ui4.muted, fontSize = 14.sp)
                        inner()
                    }
                },
            )
            if (query.isNotEmpty()) {
                // Remembered inside the if, so this source is created when the ✕ appears and
                // dropped when the query empties. With indication = null, taps show no ripple.
                val int = remember { MutableInteractionSource() }
                // Keyed on onQueryChange, so the clear lambda is rebuilt only when the callback
                // instance changes.
                val clearQuery = remember(onQueryChange) { { onQueryChange("") } }
                Text("✕", modifier = Modifier.padding(start = 2.dp)
                    .clickable(interactionSource = int, indication = null, onClick = clearQuery),
                    color = Ui4.muted, fontSize = 15.sp)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                .clip(RoundedCornerShape(Ui4.rSearch.dp))
                .background(Ui4.surface).padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("📅", color = Ui4.muted, fontSize = 14.sp)
            Spacer(Modifier.width(6.dp))
            // Equal weights split the remaining row width evenly between the two date fields.
            DateInput4(value = dateFrom, onValueChange = onDateFromChange, placeholder = "开始日期", modifier = Modifier.weight(1f))
            Text("至", color = Ui4.muted, fontSize = 12.sp)
            DateInput4(value = dateTo, onValueChange = onDateToChange, placeholder = "结束日期", modifier = Modifier.weight(1f))
            // The clear button shows when either bound is set. Clearing is left entirely to the
            // caller's onClear.
            if (dateFrom.isNotEmpty() || dateTo.isNotEmpty()) {
                val int = remember { MutableInteractionSource() }
                Text("✕", modifier = Modifier.padding(start = 4.dp)
                    .clickable(interactionSource = int, indication = null, onClick = onClear),
                    color = Ui4.muted, fontSize = 15.sp)
            }
        }
    }
}

/**
 * A compact numeric field with a placeholder, shared by both date bounds.
 */
@Composable
private fun DateInput4(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    // Keeps only digits and at most 8 of them, so pasting "12-34-56789" stores "12345678".
    // Separators, letters and extra digits never reach the caller.
    BasicTextField(
        value = value, onValueChange = { onValueChange(it.filter { c -> c.isDigit() }.take(8)) },
        modifier = modifier,
        textStyle = TextStyle(color = Ui4.text, fontSize = 12.sp),
        singleLine = true, cursorBrush = SolidColor(Ui4.accent),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        decorationBox = { inner -> Box { if (value.isEmpty()) Text(placeholder, color = Ui4.muted, fontSize = 12.sp); inner() } },
    )
}
