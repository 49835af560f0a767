/*
 * Fills a caller's Row with the speaker's avatar, name, entry count and an optional chevron.
 */
package com.ixrator.card.ui4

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
import com.ixrator.card.ui2.SpeakerAvatar

/**
 * The list must be non-empty, since list.first() throws on an empty list.
 */
@Composable
internal fun RowScope.SpeakerRowContent(
    name: String,
    list: List<UtteranceCacheEntity>
) {
    SpeakerAvatar(name, 26.dp)
    Spacer(Modifier.width(8.dp))
    // Weight 1f gives the name all leftover width, pushing count and chevron to the row's end.
    Text(name, Modifier.weight(1f), fontSize = 14.sp)
    Text("${list.size} 句", color = Ui4.muted, fontSize = 12.sp)
    // Chevron only when the speaker is linked to a profile
    if (list.first().speakerProfileId != null) {
        // Only the first entry's profile id is checked.
        Text("›", Modifier.padding(start = 4.dp), color = Ui4.muted, fontSize = 15.sp)
    }
}
