/*
 * Holds total stored bytes, the earliest recording start time and the pending upload bytes.
 */
package com.ixrator.card

data class StorageSummary(
    val totalBytes: Long,
    val oldestStartedAtMillis: Long?,
    val pendingUploadBytes: Long,
)
