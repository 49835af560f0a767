/*
 * Refreshes one session's detail through the context's repo, using the caller-supplied base URL
 * rather than UploadConfig; may return null.
 */
package com.ixrator.card.transcript

import android.content.Context

suspend fun fetchSession(
    context: Context,
    baseUrl: String,
    token: String,
    sessionId: String,
): TranscriptDetailDto? =
    TranscriptController.repo(context).refreshDetail(baseUrl, token, sessionId)
