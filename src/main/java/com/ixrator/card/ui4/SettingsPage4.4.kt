package com.ixrator.card.ui4

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One settings entry: an icon, title and value on a 46dp row, with a muted description below it.
 */
@Composable
private fun SettingInfoRow4(
    icon: String,
    title: String,
    value: String,
    desc: String,
    valueColor: Color = Ui4.muted,
    modifier: Modifier = Modifier
) {
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().height(46.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBox(icon, Ui4.processingBg)
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives the title all the width the icon and value leave, which pushes the
            // value to the right edge.
            Text(title, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(value, color = valueColor, fontSize = 12.5.sp, modifier = Modifier.padding(start = 8.dp))
        }
        Text(desc, color = Ui4.muted, fontSize = 11.5.sp, lineHeight = 17.sp, modifier = Modifier.padding(bottom = 4.dp))
    }
}
