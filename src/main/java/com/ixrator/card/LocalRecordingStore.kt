/*
 * Keeps WAV recordings in a recordings folder under the app's files directory and turns their file
 * names, which carry start time, end time and VAD kind, back into LocalRecordingItem values.
 * Deletion is limited to WAV files directly in that folder. Top-level helpers format times,
 * durations and sizes, and write integers low byte first.
 */
package com.ixrator.card

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object LocalRecordingStore {
    private const val RECORDINGS_DIR = "recordings"
    /**
     * Group 1 is the start timestamp, group 2 the end timestamp, and group 3 the VAD kind; the
     * whole name must match, including a lowercase .wav.
     */
    private val fileNameRegex =
        Regex("""(.+)__(.+)__([A-Za-z0-9_-]+)\.wav""")

    fun recordingsDirectory(context: Context): File =
        File(context.filesDir, RECORDINGS_DIR)

    fun describe(file: File, sampleRateHz: Int): LocalRecordingItem? =
        file.toRecordingItem(sampleRateHz)

    /**
     * Every file is measured at 16000 Hz because the name holds no rate; names failing the pattern
     * or start timestamp are dropped, and results come newest first.
     */
    fun list(context: Context): List<LocalRecordingItem> {
        val directory = recordingsDirectory(context)
        if (!directory.exists()) return emptyList()
        return directory.listFiles { file ->
            file.isFile && file.extension.equals("wav", ignoreCase = true)
        }.orEmpty()
            .mapNotNull { file -> file.toRecordingItem(sampleRateHz = 16000) }
            .sortedByDescending { it.startedAtMillis }
    }

    /**
     * Both paths are canonicalized so '..' segments and symlinks resolve before comparing; only an
     * existing .wav directly inside the folder, not in a subfolder, is deleted, otherwise false.
     */
    fun delete(context: Context, path: String): Boolean {
        val directory = recordingsDirectory(context).canonicalFile
        val target = File(path).canonicalFile
        if (target.parentFile != directory || !target.exists() || !target.extension.equals("wav", ignoreCase = true)) {
            return false
        }
        return target.delete()
    }

    fun createWriter(
        context: Context,
        sampleRateHz: Int,
        vadKind: VadKind,
        startedAtMillis: Long,
    ): WavSegmentWriter = WavSegmentWriter(
        directory = recordingsDirectory(context),
        sampleRateHz = sampleRateHz,
        vadKind = vadKind,
        startedAtMillis = startedAtMillis,
    )

    internal fun File.toRecordingItem(sampleRateHz: Int): LocalRecordingItem? {
        val match = fileNameRegex.matchEntire(name) ?: return null
        val startedAtMillis = parseTimestamp(match.groupValues[1]) ?: return null
        // An unparsable start drops the file, but an unparsable end falls back to the file's
        // last-modified time.
        val endedAtMillis = parseTimestamp(match.groupValues[2]) ?: lastModified()
        val vadKind = match.groupValues[3]
        // Skip the 44-byte WAV header; 2 bytes per sample.
        val pcmBytes = maxOf(0L, length() - 44L)
        // At 16000 Hz a 320044-byte file gives 320000 PCM bytes, 160000 samples and 10000 ms;
        // integer division truncates, and a non-positive rate uses the timestamp gap clamped at
        // zero.
        val durationMillis = if (sampleRateHz > 0) {
            (pcmBytes / 2L) * 1000L / sampleRateHz.toLong()
        } else {
            (endedAtMillis - startedAtMillis).coerceAtLeast(0L)
        }
        return LocalRecordingItem(
            fileName = name,
            absolutePath = absolutePath,
            startedAtMillis = startedAtMillis,
            endedAtMillis = endedAtMillis,
            durationMillis = durationMillis,
            sizeBytes = length(),
            vadKind = vadKind,
            sampleRateHz = sampleRateHz,
        )
    }
}

private val FILE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")

private val DISPLAY_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")

fun formatRecordingTime(millis: Long): String =
    DISPLAY_FORMATTER.format(
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()),
    )

/**
 * 125500 ms gives 125 s, shown as "2:05"; minutes are never rolled into hours.
 */
fun formatDuration(millis: Long): String {
    val totalSeconds = millis / 1000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return String.format("%d:%02d", minutes, seconds)
}

fun formatBytes(bytes: Long): String {
    val megabytes = bytes / 1024.0 / 1024.0
    return String.format("%.2f MB", megabytes)
}

internal fun formatTimestamp(millis: Long): String =
    FILE_FORMATTER.format(
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()),
    )

/**
 * Any parse failure becomes null; the text is read in the current system zone.
 */
internal fun parseTimestamp(value: String): Long? =
    runCatching {
        LocalDateTime.parse(value, FILE_FORMATTER)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    }.getOrNull()

/**
 * write(int) keeps only the low eight bits, so 0x12345678 goes out as 78 56 34 12.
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
