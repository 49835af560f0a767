/*
 * Runs a transcript search against the server configured for this context, with the fourth search
 * argument left null.
 */
package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

/**
 * Only the query is trimmed; the date bounds pass through unchanged and may be null.
 */
internal suspend fun searchAllResults(
    context: Context,
    token: String,
    query: String,
    dateFrom: String?,
    dateTo: String?
): SearchResultsDto =
    TranscriptController.repo(context).search(
        UploadConfig.baseUrl(context),
        token,
        query.trim(),
        null,
        dateFrom,
        dateTo
    )
