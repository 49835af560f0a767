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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SessionRow4(
    row: HomeRow4,
    divider: Boolean,
    onClick: () -> Unit,
    shape: RoundedCornerShape = RoundedCornerShape(0.dp),
) {
    val bg = Ui4.surface
    val textSec = Ui4.muted

    // remember keeps the same interaction source across recompositions.
    val source = remember { MutableInteractionSource() }
    // clip comes before background so the fill follows the corner shape. With the default 0.dp
    // shape the row stays square.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(bg)
        .let {
            // Thin top border separating this row from the one above
            if (divider) it.drawBehind {
                // strokeWidth is in pixels, not dp, so the line gets thinner on denser screens. It
                // is drawn at y = 0, the top edge.
                drawLine(
                    Ui4.border,
                    Offset(0f, 0f),
                    Offset(size.width, 0f),
                    strokeWidth = 0.5f,
                )
            } else it
        }
    // clickable comes before padding, so the padded margin is tappable too. indication = null
    // draws no ripple or press highlight.
    Row(
        modifier = rowModifier
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column only the width the time column leaves over, so long
        // titles ellipsize instead of pushing the time off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.title,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = row.sub,
                color = textSec,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = row.time,
                color = textSec,
                fontSize = 12.sp,
            )
            Box(modifier = Modifier.padding(top = 4.dp)) {
                TranscriptBadge(row.state)
            }
        }
    }
}
