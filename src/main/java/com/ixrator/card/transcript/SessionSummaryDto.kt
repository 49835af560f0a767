/*
 * Immutable summary of one session; end time, transcript version and failed task id are nullable,
 * the rest required.
 */
package com.ixrator.card.transcript

data class SessionSummaryDto(
    val sessionId: String,
    val captureMode: String,
    val startedAt: String,
    val endedAt: String?,
    val timezoneId: String,
    val transcriptState: String,
    val transcriptVersionNo: Int?,
    val failedTaskId: String?,
    val sentenceCount: Int
)
