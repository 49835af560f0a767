package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

/** Assigns an utterance to a speaker profile on the server. */
suspend fun assignUtteranceOk(context: Context, token: String, utteranceId: String, profileId: String?): Boolean =
    TranscriptApi.assignUtterance(UploadConfig.baseUrl(context), token, utteranceId, profileId)
