package com.ixrator.card.upload

/** How the uploader should react to a failed request. */
enum class UploadErrorClass {
    /** Schedule automatic retry with exponential backoff. */
    RETRYABLE,
    /** Not retried. */
    NON_RETRYABLE,
    /** Authentication required. */
    AUTH_REQUIRED,
    /** Server already has final state (e.g. SEGMENT_ALREADY_VERIFIED). */
    ALREADY_DONE,
}
