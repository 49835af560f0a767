/*
 * Holds the identifying details and silenced state of one active recording session.
 */
package com.ixrator.card

data class ActiveRecordingSnapshot(
    val sessionId: Int,
    val audioSource: Int,
    val isSilenced: Boolean,
)
