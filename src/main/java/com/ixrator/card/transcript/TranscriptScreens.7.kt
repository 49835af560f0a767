package com.ixrator.card.transcript

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Draws a text with the range matching the query shown in bold, in the primary colour
// on a primary-container background.

@Composable
private fun HighlightedText(
    text: String,
    query: String,
    fontSize: TextUnit = 14.sp,
    color: Color = MaterialTheme.colorScheme.onSurface
) {
    val matchColor = MaterialTheme.colorScheme.primary
    val matchBg = MaterialTheme.colorScheme.primaryContainer
    // Theme colours are keys too, so a theme change rebuilds the text rather than keeping stale
    // colours.
    val annotated = remember(text, query, color, matchColor, matchBg) {
        buildAnnotatedString {
            withStyle(SpanStyle(color = color)) { append(text) }
            // With a null range the text keeps only the base colour.
            val range = TranscriptFormat.matchRange(text, query)
            if (range != null) {
                // The range is inclusive but addStyle's end is exclusive, hence last + 1: a match
                // at 2..4 styles characters 2 to 4 with end 5.
                addStyle(
                    SpanStyle(color = matchColor, fontWeight = FontWeight.Bold, background = matchBg),
                    range.first, range.last + 1
                )
            }
        }
    }
    Text(text = annotated, fontSize = fontSize)
}
