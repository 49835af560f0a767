/*
 * Marks the caller's busy flag while a manual organize runs over every given sentence id for the
 * session, then clears it and toasts success or failure.
 */
package com.ixrator.card.ui4

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.TranscriptController

internal suspend fun manualOrganize(
    context: Context,
    sessionId: String,
    sentences: List<UtteranceCacheEntity>,
    busy: MutableState<Boolean>,
) {
    busy.value = true
    val ok = TranscriptController.runManualOrganize(context, sessionId, sentences.map { it.utteranceId })
    busy.value = false
    Ui4Toast.show(if (ok) "已开始整理本段" else "整理失败，请稍后再试")
}
