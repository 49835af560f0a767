/*
 * One utterance in a session, with cluster id, millisecond offsets and text; sessionStartedAt may
 * be omitted.
 */
package com.ixrator.card.transcript

data class ProfileUtteranceDto(
    val utteranceId: String,
    val sequenceNo: Int,
    val clusterId: String,
    val sessionId: String,
    val sessionStartedAt: String = "",
    val startOffsetMs: Long,
    val endOffsetMs: Long,
    val text: String,
)
