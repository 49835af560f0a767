/*
 * Retries uploads, runs transcription, then refreshes the sessions, upload summary and recordings,
 * with fixed pauses between these stages.
 */
package com.ixrator.card.ui3

import android.content.Context

import com.ixrator.card.RecordingController
import com.ixrator.card.transcript.TranscriptController

import kotlinx.coroutines.delay

suspend fun retryUploadsTranscribeAndRefresh(context: Context) {
    RecordingController.manualRetryUploads(context)
    Ui3Toast.show("已触发上传，稍后自动转写")
    delay(2000L)
    TranscriptController.runTranscriptionNow(context)
    // The refreshes start only after transcription has been triggered and another 2 s have passed.
    delay(2000L)
    TranscriptController.refreshSessions(context)
    RecordingController.refreshUploadSummary(context)
    RecordingController.refreshRecordings(context)
}
