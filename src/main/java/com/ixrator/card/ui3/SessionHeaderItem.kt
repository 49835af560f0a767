/*
 * Composable lazy-list header for one session's group of utterances. It chooses a title and
 * renders it with GroupTitle at 6dp top padding.
 */
package com.ixrator.card.ui3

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

private class SessionHeaderItem(
    private val context: Context,
    private val sessionId: String,
    private val list: List<ProfileUtteranceDto>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
            val localTitle: String? = PlaybackPrefs.sessionTitle(context, sessionId)
            // A locally saved title wins; otherwise the start time of the first utterance is
            // formatted, so list must be non-empty in that case.
            val sessionLabel = if (localTitle != null) {
                localTitle
            } else {
                val startedAtMs: Long = TranscriptFormat.parseServerTimeMs(list.first().sessionStartedAt)
                val timeText: String = TranscriptFormat.formatSessionTime(startedAtMs)
                // A blank formatted time falls back to the id's first 8 characters, e.g.
                // "abcdef123456" gives "abcdef12".
                if (timeText.isNotBlank()) timeText else sessionId.take(8)
            }
        GroupTitle(sessionLabel, Modifier.padding(top = 6.dp))
    }
}
