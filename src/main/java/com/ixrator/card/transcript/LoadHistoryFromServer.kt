package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

/** Revision history of a session, loaded through [TranscriptRepository]. */
suspend fun loadHistoryFromServer(context: Context, token: String, sessionId: String): RevisionHistoryDto =
    TranscriptController.repo(context).getRevisions(UploadConfig.baseUrl(context), token, sessionId)
