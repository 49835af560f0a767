/*
 * Returns TranscriptApi.getSpeakerSuggestions' result, calling it with UploadConfig's base URL for
 * the context and the token.
 */
package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

suspend fun loadSpeakerSuggestions(context: Context, token: String): List<SpeakerSuggestionDto> =
    TranscriptApi.getSpeakerSuggestions(UploadConfig.baseUrl(context), token)
