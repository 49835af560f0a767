/*
 * Sends a manual organize request for one session's sentences, keeping the shared busy flag true
 * while the suspending call runs and then telling the user whether the request was queued.
 */
package com.ixrator.card.ui2

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.TranscriptController

internal class DetailPageOrganizeTask(
    private val context: Context,
    private val sessionId: String,
    private val sentences: List<UtteranceCacheEntity>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        busy.value = true
        // Only the utterance ids are passed on, in the same order as the sentences.
        val ids = sentences.map { it.utteranceId }
        val queued = TranscriptController.runManualOrganize(
            context = context,
            sessionId = sessionId,
            utteranceIds = ids,
        )
        busy.value = false
        // The toast text depends only on the returned queued flag.
        Ui2Toast.show(if (queued) "已开始整理本段" else "整理失败，请稍后再试")
    }
}
