package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

/** Sets or clears the lock on a speaker profile. */
suspend fun lockSpeakerOnServer(
    context: Context,
    token: String,
    profileId: String,
    locked: Boolean,
): Boolean = TranscriptApi.lockSpeaker(UploadConfig.baseUrl(context), token, profileId, locked)
