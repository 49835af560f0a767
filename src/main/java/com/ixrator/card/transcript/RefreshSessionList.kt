/*
 * Triggers the repo's session-list refresh with the caller's base URL; nothing is returned.
 */
package com.ixrator.card.transcript

import android.content.Context

suspend fun refreshSessionList(context: Context, baseUrl: String, token: String) {
    TranscriptController.repo(context).refreshSessions(baseUrl, token)
}
