package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

/** Per-session AI artifacts. */
suspend fun loadAiContentsDto(context: Context, token: String, sessionId: String): AiContentsDto =
    TranscriptApi.listAiContents(UploadConfig.baseUrl(context), token, sessionId)
