package com.ixrator.card.ui4

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Settings row that shows a title and a switch, with a muted description printed beneath them.
@Composable
private fun SettingToggleRow4(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, desc: String, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().height(46.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the title all width the switch leaves, so the switch stays at the
            // right edge.
            Text(title, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Ui4Switch(checked, onCheckedChange)
        }
        // The description sits below the fixed-height row, so its length never shifts the switch
        // vertically.
        Text(desc, fontSize = 11.5.sp, lineHeight = 17.sp, color = Ui4.muted, modifier = Modifier.padding(bottom = 4.dp))
    }
}
