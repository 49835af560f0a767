/*
 * Calls TranscriptApi.runTranscriptionNow with UploadConfig's base URL and token, returning its
 * Boolean result.
 */
package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

suspend fun runTranscriptionNowOnServer(context: Context, token: String): Boolean =
    TranscriptApi.runTranscriptionNow(UploadConfig.baseUrl(context), token)
