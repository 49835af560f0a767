/*
 * Draws a fixed-size block with a bold title over a smaller subtitle, both centred.
 * DetailPage3Content builds the block as a composable lambda and runs it against the given
 * composer, and DetailPage3ContentRestart holds the same arguments to run it again.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composes a [width] x [height] dp block on [backgroundColor] with [title] and [subtitle] centred in
 * [color] (colours 0xAARRGGBB) into [composer]. [DetailPage3ContentRestart] calls it again on restart.
 */
@Suppress("UNCHECKED_CAST")
internal fun DetailPage3Content(
    title: String, subtitle: String, color: Long, backgroundColor: Long, width: Int, height: Int,
    composer: Composer?, changed: Int,
) {
    // Unlike the slider helpers, this passes changed through without setting bit 0. The size comes
    // from width and height in dp: 120 and 60 give a 120.dp by 60.dp block.
    val block: @Composable () -> Unit = {
        Column(
            Modifier.size(width.dp, height.dp).background(Color(backgroundColor)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Title and subtitle share one colour and differ only in size and weight.
            Text(title, color = Color(color), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Color(color), fontSize = 12.sp)
        }
    }
    (block as (Composer?, Int) -> Unit)(composer, changed)
}
