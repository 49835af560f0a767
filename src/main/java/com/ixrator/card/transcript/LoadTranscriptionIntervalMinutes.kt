package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

/** The transcription interval in minutes, as reported by the server. */
suspend fun loadTranscriptionIntervalMinutes(context: Context, token: String): Int =
    TranscriptApi.getTranscriptionInterval(UploadConfig.baseUrl(context), token)
