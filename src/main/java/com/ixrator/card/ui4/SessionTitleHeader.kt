/*
 * Lazy-list header that titles a group of utterances from one session.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixrator.card.PlaybackPrefs
import com.ixrator.card.transcript.ProfileUtteranceDto
import com.ixrator.card.transcript.TranscriptFormat
import com.ixrator.card.ui2.GroupTitle

private class SessionTitleHeader(
    private val context: Context,
    private val sessionId: String,
    private val list: List<ProfileUtteranceDto>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            // A saved session title takes priority. Without one, the title falls back to the first
            // utterance's session start time, parsed and formatted. This fallback calls
            // list.first(), so the list must be non-empty whenever no saved title exists.
            val title = PlaybackPrefs.sessionTitle(context, sessionId) ?: run {
                val started = list.first().sessionStartedAt
                val formattedTime = TranscriptFormat.formatSessionTime(TranscriptFormat.parseServerTimeMs(started))
                // If the formatted time comes back blank, the first eight characters of the
                // session id are used instead. For example, "a1b2c3d4e5" becomes "a1b2c3d4".
                if (formattedTime.isBlank()) sessionId.take(8) else formattedTime
            }
            GroupTitle(title, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
