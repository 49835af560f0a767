/*
 * Passes the minutes value to TranscriptApi.setTranscriptionInterval with UploadConfig's base URL
 * and returns the Int it gives back.
 */
package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

suspend fun saveTranscriptionIntervalOnServer(context: Context, token: String, minutes: Int): Int =
    TranscriptApi.setTranscriptionInterval(UploadConfig.baseUrl(context), token, minutes)
