/*
 * Hands the session id, sequence number and afterText to the repo's saveRevision, resolving the
 * base URL from UploadConfig first, and returns its RevisionResponseDto.
 */
package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

suspend fun saveRevisionOnServer(
    context: Context,
    token: String,
    sessionId: String,
    sequenceNo: Int,
    afterText: String,
): RevisionResponseDto =
    TranscriptController.repo(context).saveRevision(
        UploadConfig.baseUrl(context), token, sessionId, sequenceNo, afterText,
    )
