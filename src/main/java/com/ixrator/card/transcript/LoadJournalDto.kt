package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

/** Journal artifacts across all sessions. */
suspend fun loadJournalDto(context: Context, token: String): AiContentsDto =
    TranscriptApi.listAiContents(
        UploadConfig.baseUrl(context), token, null, "JOURNAL",
    )
