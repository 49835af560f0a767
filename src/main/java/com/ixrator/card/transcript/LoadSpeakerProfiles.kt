/*
 * Returns TranscriptApi.listSpeakers' result for UploadConfig's base URL and the given token.
 */
package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

suspend fun loadSpeakerProfiles(context: Context, token: String): List<SpeakerProfileDto> =
    TranscriptApi.listSpeakers(UploadConfig.baseUrl(context), token)
