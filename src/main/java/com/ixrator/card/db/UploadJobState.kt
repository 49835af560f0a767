/*
 * String constants for upload job states, kept as plain text, so matches are exact and
 * case-sensitive.
 */
package com.ixrator.card.db

object UploadJobState {
    const val READY = "READY"
    const val SCHEDULED = "SCHEDULED"
    const val UPLOADING = "UPLOADING"
    const val UPLOADED = "UPLOADED"
    const val VERIFIED = "VERIFIED"
    const val RETRY_WAIT = "RETRY_WAIT"
    const val FAILED_MANUAL_ACTION = "FAILED_MANUAL_ACTION"
    const val CANCELLED = "CANCELLED"
}
