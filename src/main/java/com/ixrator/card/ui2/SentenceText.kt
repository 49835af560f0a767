/*
 * Builds a sentence's text with the first query match emphasized, and copies a cached sentence's
 * display text to the clipboard with a confirmation toast.
 */
package com.ixrator.card.ui2

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.TranscriptFormat

// Renders the text and marks the first match of the query in bold on the mark background.
@Composable
internal fun HighlightedTextV2(
    text: String,
    query: String,
    fontSize: TextUnit = 14.sp,
    color: Color = Ui2.text,
) {
    // The string is rebuilt only when text, query or color changes; fontSize is not a key since it
    // is applied outside the string.
    val annotated = remember(text, query, color) {
        buildAnnotatedString {
            withStyle(SpanStyle(color = color)) { append(text) }
            val range = TranscriptFormat.matchRange(text, query)
            // With no match, the whole text keeps the given color unstyled.
            if (range != null) {
                // The end is last + 1 because addStyle takes an exclusive end while the range is
                // inclusive; this style overrides the caller's color inside the match.
                addStyle(
                    SpanStyle(
                        color = Ui2.text,
                        fontWeight = FontWeight.Bold,
                        background = Ui2.markBg
                    ),
                    range.first,
                    range.last + 1
                )
            }
        }
    }
    Text(text = annotated, fontSize = fontSize, lineHeight = 23.sp)
}

internal fun ClipboardManager.copySentenceText(entity: UtteranceCacheEntity) {
    // Only displayText is copied, with no styles.
    setText(AnnotatedString(entity.displayText))
    Ui2Toast.show("已复制这句话")
}
