package com.ixrator.card.db

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Reconciles the recording DB with the files in [recordingsDir].
 *
 * Reconciles, in order:
 *   - **legacy WAV**: a `.wav` with no segment row -> a legacy session plus a segment via
 *     [RecordingRepository.upsertLegacySession] and [RecordingRepository.upsertLegacySegment].
 *   - **missing files**: a segment whose on-disk file is gone -> [RecordingRepository.markSegmentMissing].
 *   - **`.partial` residual**: quarantine to `.corrupt` and record it via
 *     [RecordingRepository.insertCorruptSegment].
 *
 * Legacy `.wav` naming:
 *   - `<start>__<end>__<tag>.wav` -> `startedAt`/`endedAt` recovered.
 *   - otherwise the part before the first `_` is parsed as `startedAt`, `endedAt` unknown.
 * Duration is derived from the file size (PCM16, 16 kHz mono). The recording mode is
 * unknown for a migrated file, so it is set to `AUTO`.
 */
class RecoveryScanner(
    private val context: Context,
    private val repository: RecordingRepository,
    private val recordingsDir: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val elapsedClock: () -> Long = { System.nanoTime() },
    private val timezoneId: String = java.time.ZoneId.systemDefault().id
) {
    data class Report(
        val importedWav: Int,
        val quarantinedPartial: Int,
        val markedMissing: Int
    )

    /** Reconcile DB <-> disk and return a summary. */
    suspend fun scan(): Report {
        recordingsDir.mkdirs()
        val wavFiles = recordingsDir.listFiles { f -> f.isFile && f.extension.equals("wav", true) }
            ?.toList().orEmpty()
        val partialFiles = recordingsDir.listFiles { f -> f.isFile && f.extension.equals("partial", true) }
            ?.toList().orEmpty()

        /**
         * This snapshot is taken before step 1, so the rows imported there are not in step 2's
         * loop.
         */
        val dbSegments = repository.listSegments()
        val dbPaths = dbSegments.map { it.relativePath }.toSet()

        // 1) .wav with no db row -> legacy import.
        var imported = 0
        wavFiles.forEach { wav ->
            if (wav.name !in dbPaths) {
                importLegacyWav(wav)
                imported++
            }
        }

        // 2) db segment whose file is gone -> MISSING.
        var missing = 0
        dbSegments.forEach { seg ->
            val onDisk = File(recordingsDir, seg.relativePath)
            // Rows already MISSING or LOCAL_DELETED are skipped, so repeated scans neither re-mark
            // nor re-count them.
            if (!onDisk.isFile && seg.state != "MISSING" &&
                seg.state != "LOCAL_DELETED"
            ) {
                repository.markSegmentMissing(seg.id)
                missing++
            }
        }

        // 3) .partial residual -> quarantine + record. Renamed to `<file>.corrupt`;
        //    if the rename fails the original name is recorded.
        var quarantined = 0
        partialFiles.forEach { partial ->
            val corrupt = File(recordingsDir, partial.name + ".corrupt")
            // A rename that returns false or throws keeps the `.partial` name, and such a file is
            // listed again on the next scan.
            val finalPath =
                if (runCatching { partial.renameTo(corrupt) }.getOrDefault(false)) corrupt.name else partial.name
            repository.insertCorruptSegment(partial.name, finalPath)
            quarantined++
        }

        return Report(importedWav = imported, quarantinedPartial = quarantined, markedMissing = missing)
    }

    private suspend fun importLegacyWav(file: File) {
        val updatedAt = clock()
        val (startedAt, endedAt) = parseLegacyFilename(file.name)
        // Every imported WAV gets its own new session.
        val importSession = UUID.randomUUID().toString()
        val size = file.length()
        val sampleRate = 16_000
        // PCM16 mono after a 44-byte header: 2 bytes/frame -> duration ms.
        val durationMs = ((size - 44).coerceAtLeast(0) / 2L) * 1000L / sampleRate
        // If hashing throws, the segment is still imported with a null hash.
        val sha = runCatching { RecordingRepository.defaultSha256(file) }.getOrNull()

        // The session and the segment get the same bounds: start falls back to the file's mtime,
        // and end falls back to start plus the size-derived duration.
        repository.upsertLegacySession(
            sessionId = importSession,
            startedAtEpochMs = startedAt ?: file.lastModified(),
            endedAtEpochMs = endedAt ?: ((startedAt ?: file.lastModified()) + durationMs),
            recordingMode = RecordingMode.AUTO,
            updatedAtEpochMs = updatedAt
        )
        repository.upsertLegacySegment(
            segmentId = UUID.randomUUID().toString(),
            sessionId = importSession,
            relativePath = file.name,
            startedAtEpochMs = startedAt ?: file.lastModified(),
            endedAtEpochMs = endedAt ?: ((startedAt ?: file.lastModified()) + durationMs),
            sizeBytes = size,
            sha256 = sha,
            durationMs = durationMs,
            sampleRate = sampleRate,
            updatedAtEpochMs = updatedAt
        )
    }

    data class LegacyParse(val startedAt: Long?, val endedAt: Long?)

    companion object {
        private val FILE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")
        private val dualStamp = Regex("""(.+)__(.+)__([A-Za-z0-9_-]+)\.wav""")

        /**
         * Parse a `.wav` name into (startedAt, endedAt) epoch-ms, or nulls when the name
         * is not in a known shape.
         *  - `<start>__<end>__<tag>.wav`: two-part start/end.
         *  - otherwise: the part before the first `_` -> startedAt.
         */
        fun parseLegacyFilename(name: String): LegacyParse {
            // <start>__<end>__<tag>.wav
            dualStamp.matchEntire(name)?.let { m ->
                return LegacyParse(
                    startedAt = parseTs(m.groupValues[1]),
                    endedAt = parseTs(m.groupValues[2])
                )
            }
            // Any other name: only the part before the first underscore.
            val first = name.substringBefore('_')
            // The formatter pattern itself contains underscores, so this prefix can only parse as
            // a plain epoch-ms number.
            return LegacyParse(startedAt = parseTs(first), endedAt = null)
        }

        private fun parseTs(value: String): Long? {
            if (value.isBlank()) return null
            // Tries `yyyyMMdd_HHmmss_SSS` in the device's default zone first, then a plain
            // epoch-ms number. A blank or unparseable value gives null.
            return runCatching {
                LocalDateTime.parse(value, FILE_FORMATTER)
                    .atZone(java.time.ZoneId.systemDefault())
                    .toInstant().toEpochMilli()
            }.getOrNull() ?: value.toLongOrNull()?.let { Instant.ofEpochMilli(it).toEpochMilli() }
        }
    }
}
