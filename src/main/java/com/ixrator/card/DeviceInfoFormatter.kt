/*
 * Turns a DiagnosticInfo into a six-line, human-readable device report. Null, blank or negative
 * values become Unknown, and storage bytes are scaled to the largest binary unit they reach.
 */
package com.ixrator.card

import java.util.Locale

object DeviceInfoFormatter {
    private const val Unknown = "Unknown"

    fun formatDeviceInfo(info: DiagnosticInfo): String {
        val manufacturer = normalizeValue(info.manufacturer)
        val model = normalizeValue(info.model)
        val releaseVersion = normalizeValue(info.releaseVersion)
        // Blank ABI entries are dropped; if none remain, the line reads Unknown instead of being
        // empty.
        val abis = info.supportedAbis.filter { it.isNotBlank() }.let { values ->
            values.ifEmpty { listOf(Unknown) }.joinToString(", ")
        }
        return buildString {
            append("App Version: ").append(info.appVersion.ifBlank { Unknown }).append('\n')
            append("Manufacturer: ").append(manufacturer).append('\n')
            append("Model: ").append(model).append('\n')
            append("System Version: Android ").append(releaseVersion).append(" (API ").append(info.sdkInt).append(')').append('\n')
            append("Supported ABIs: ").append(abis).append('\n')
            append("Available Storage: ").append(formatStorage(info.availableStorageBytes))
        }
    }

    fun formatStorage(bytes: Long): String {
        // A negative byte count is reported as Unknown rather than formatted.
        if (bytes < 0L) return Unknown
        val kb = 1024.0
        val mb = kb * 1024.0
        val gb = mb * 1024.0
        // Picks the largest unit the value reaches, in steps of 1024: 1536 bytes gives 1.50 KB,
        // while 1023 gives 1023 B.
        return when {
            bytes >= gb -> String.format(Locale.US, "%.2f GB", bytes / gb)
            bytes >= mb -> String.format(Locale.US, "%.2f MB", bytes / mb)
            bytes >= kb -> String.format(Locale.US, "%.2f KB", bytes / kb)
            else -> "$bytes B"
        }
    }

    /**
     * Trims before the emptiness check, so whitespace-only values also become Unknown.
     */
    private fun normalizeValue(value: String?): String = value?.trim()?.takeIf { it.isNotEmpty() } ?: Unknown
}
