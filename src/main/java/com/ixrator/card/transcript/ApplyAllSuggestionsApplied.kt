/*
 * Applies all suggestions through TranscriptApi at the context's base URL and passes its Int
 * result back unchanged.
 */
package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

suspend fun applyAllSuggestionsApplied(context: Context, token: String): Int =
    TranscriptApi.applyAllSuggestions(UploadConfig.baseUrl(context), token)
