/*
 * Posts one feedback action for a content item to the configured server and returns the API's
 * Boolean result.
 */
package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

/**
 * The base URL is read from UploadConfig on every call; a null userRevision is forwarded as is.
 */
internal suspend fun sendContentFeedbackRequest(
    context: Context,
    token: String,
    contentItemId: String,
    action: String,
    userRevision: String?
): Boolean =
    TranscriptApi.postContentFeedback(
        baseUrl = UploadConfig.baseUrl(context),
        token = token,
        contentItemId = contentItemId,
        action = action,
        userRevision = userRevision
    )
