package com.ixrator.card.upload

/**
 * Immutable session metadata; endedAt is the only field that may be null.
 */
data class SessionPayload(val sessionId: String, val deviceId: String, val captureMode: String, val startedAt: String, val endedAt: String?, val timezoneId: String)
