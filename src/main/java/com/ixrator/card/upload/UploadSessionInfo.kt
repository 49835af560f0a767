/*
 * Carries one upload session's identifiers, its state and its next offset.
 */
package com.ixrator.card.upload

data class UploadSessionInfo(
    val uploadId: String,
    val segmentId: String,
    val state: String,
    val nextOffset: Long,
)
