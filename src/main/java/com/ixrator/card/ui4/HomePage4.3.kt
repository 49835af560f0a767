package com.ixrator.card.ui4

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Placeholder for an empty recording list; it takes no parameters.
 */
@Composable
private fun EmptyState4() {
    Column(
        Modifier.fillMaxWidth().padding(top=64.dp, bottom=12.dp),
        verticalArrangement=Arrangement.Top,
        horizontalAlignment=Alignment.CenterHorizontally,
    ) {
        // clip comes before background in the modifier chain, so the surface fill is drawn inside
        // the 72dp circle rather than as a square.
        Box(
            Modifier.size(72.dp).clip(CircleShape).background(Ui4.surface),
            contentAlignment=Alignment.Center,
        ) {
            MicGlyph4(color=Ui4.chevron, modifier=Modifier.size(34.dp))
        }
        Spacer(Modifier.height(16.dp))
        Text("还没有录音",color=Ui4.text,fontSize=15.sp,fontWeight=FontWeight.SemiBold)
        Spacer(Modifier.height(7.dp))
        // The explicit \n splits the hint into two centered lines, and the 20sp line height keeps
        // the 12.5sp text evenly spaced.
        Text(
            "点右下角红色按钮开始录音\n说话时才录，安静时不占空间",
            color=Ui4.muted, fontSize=12.5.sp,
            textAlign=TextAlign.Center, lineHeight=20.sp,
        )
    }
}
