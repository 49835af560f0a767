/*
 * Lays out one speaker row: avatar, name, entry count and, if the first entry has a speaker
 * profile, a chevron.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.db.UtteranceCacheEntity

@Composable
internal fun RowScope.SpeakersInSessionRowContent(name: String, list: List<UtteranceCacheEntity>) {
    com.ixrator.card.ui2.SpeakerAvatar(name, size = 26.dp)
    Spacer(Modifier.width(8.dp))
    // weight(1f) gives the name all leftover width, pushing count and chevron to the end.
    Text(name, fontSize = 14.sp, modifier = Modifier.weight(1f))
    Text("${list.size} 句", fontSize = 12.sp, color = Ui3.muted)
    // first() throws on an empty list, so list must hold at least one entry.
    if (list.first().speakerProfileId != null) Text("›", fontSize = 15.sp, color = Ui3.muted, modifier = Modifier.padding(start = 4.dp))
}
