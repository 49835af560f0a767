/*
 * Calls TranscriptApi.manualOrganize with UploadConfig's base URL, the session and utterance ids,
 * and a fixed false final argument.
 */
package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

suspend fun runManualOrganizeOnServer(
    context: Context,
    token: String,
    sessionId: String,
    utteranceIds: List<String>,
): OrganizeResponseDto =
    TranscriptApi.manualOrganize(UploadConfig.baseUrl(context), token, sessionId, utteranceIds, false)
