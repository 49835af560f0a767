package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

/** On-demand journal generation for [date]. */
suspend fun generateJournalDto(context: Context, token: String, date: String?): JournalDto =
    TranscriptApi.generateJournal(UploadConfig.baseUrl(context), token, date)
