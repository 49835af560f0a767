/*
 * Applies one suggestion by id through TranscriptApi at the context's base URL and returns its
 * Boolean result as is.
 */
package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

suspend fun applySuggestionOk(context: Context, token: String, suggestionId: String): Boolean =
    TranscriptApi.applySuggestion(UploadConfig.baseUrl(context), token, suggestionId)
