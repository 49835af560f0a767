/*
 * Asks `TranscriptController` to organize a group of utterances by their IDs, holds the busy flag
 * true while the suspend call runs, then shows a success or failure toast.
 */
package com.ixrator.card.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.TranscriptController

suspend fun runManualOrganize(
    context: Context,
    sessionId: String,
    group: List<UtteranceCacheEntity>,
    busy: MutableState<Boolean>
) {
    busy.value = true
    val ok = TranscriptController.runManualOrganize(
        context,
        sessionId,
        group.map { it.utteranceId }
    )
    busy.value = false
    Ui3Toast.show(if (ok) "已开始整理本段" else "整理失败，请稍后再试")
}
