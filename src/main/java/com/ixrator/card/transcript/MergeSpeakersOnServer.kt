package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

/** Merges the given speaker profiles into one. */
suspend fun mergeSpeakersOnServer(
    context: Context,
    token: String,
    profileIds: List<String>,
): SpeakerProfileDto? = TranscriptApi.mergeSpeakers(UploadConfig.baseUrl(context), token, profileIds)
