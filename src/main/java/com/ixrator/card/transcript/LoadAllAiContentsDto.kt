package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

/** All AI artifacts, with no session filter. */
suspend fun loadAllAiContentsDto(context: Context, token: String): AiContentsDto =
    TranscriptApi.listAiContents(UploadConfig.baseUrl(context), token, null)
