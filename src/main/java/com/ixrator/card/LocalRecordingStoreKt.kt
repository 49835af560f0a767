@file:JvmName("LocalRecordingStoreKt")

package com.ixrator.card

import java.io.RandomAccessFile
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Timestamps use local time, so parseTimestamp reproduces formatTimestamp only while the system
 * zone stays the same.
 */
private val FILE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")

private val DISPLAY_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")

fun formatRecordingTime(millis: Long): String =
    DISPLAY_FORMATTER.format(
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()),
    )

/**
 * Truncates to whole seconds, and minutes are not capped. Example: 125,900 ms gives "2:05".
 */
fun formatDuration(millis: Long): String {
    val totalSeconds = millis / 1000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return String.format("%d:%02d", minutes, seconds)
}

fun formatBytes(bytes: Long): String {
    // Uses binary megabytes, so 1,048,576 bytes gives "1.00 MB".
    val megabytes = bytes / 1024.0 / 1024.0
    return String.format("%.2f MB", megabytes)
}

internal fun formatTimestamp(millis: Long): String =
    FILE_FORMATTER.format(
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()),
    )

/**
 * Text the pattern rejects yields null instead of an exception.
 */
internal fun parseTimestamp(value: String): Long? =
    runCatching {
        LocalDateTime.parse(value, FILE_FORMATTER)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    }.getOrNull()

/**
 * Writes the low byte first, because WAV headers are little-endian and RandomAccessFile.writeInt
 * writes big-endian.
 */
internal fun RandomAccessFile.writeIntLe(value: Int) {
    write(value and 0xff)
    write((value shr 8) and 0xff)
    write((value shr 16) and 0xff)
    write((value shr 24) and 0xff)
}

internal fun RandomAccessFile.writeShortLe(value: Int) {
    write(value and 0xff)
    write((value shr 8) and 0xff)
}

private val DATE_GROUP_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd")

fun formatRecordingDate(millis: Long): String =
    DATE_GROUP_FORMATTER.format(
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()),
    )
