/*
 * Forwards UploadConfig's base URL, token, profile id and new display name to
 * TranscriptApi.renameSpeaker; its nullable result passes through.
 */
package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

suspend fun renameSpeakerProfile(
    context: Context,
    token: String,
    profileId: String,
    displayName: String,
): SpeakerProfileDto? =
    TranscriptApi.renameSpeaker(UploadConfig.baseUrl(context), token, profileId, displayName)
