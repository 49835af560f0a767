/*
 * Holds the raw app and device values that DeviceInfoFormatter renders into a report.
 */
package com.ixrator.card

data class DiagnosticInfo(
    val appVersion: String,
    val manufacturer: String?,
    val model: String?,
    val releaseVersion: String?,
    val sdkInt: Int,
    val supportedAbis: List<String>,
    val availableStorageBytes: Long,
)
