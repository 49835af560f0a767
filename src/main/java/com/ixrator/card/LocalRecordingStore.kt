package com.ixrator.card

import android.content.Context
import java.io.File

object LocalRecordingStore {
    private const val RECORDINGS_DIR = "recordings"
    /**
     * Names look like start__end__vad.wav; both timestamps must match the file timestamp pattern
     * to be parsed.
     */
    private val fileNameRegex =
        Regex("""(.+)__(.+)__([A-Za-z0-9_-]+)\.wav""")

    fun recordingsDirectory(context: Context): File =
        File(context.filesDir, RECORDINGS_DIR)

    fun describe(file: File, sampleRateHz: Int): LocalRecordingItem? =
        file.toRecordingItem(sampleRateHz)

    fun list(context: Context): List<LocalRecordingItem> {
        val directory = recordingsDirectory(context)
        if (!directory.exists()) return emptyList()
        return directory.listFiles { file ->
            file.isFile && file.extension.equals("wav", ignoreCase = true)
        }.orEmpty()
            .mapNotNull { file -> file.toRecordingItem(sampleRateHz = 16000) }
            .sortedByDescending { it.startedAtMillis }
    }

    fun delete(context: Context, path: String): Boolean {
        val directory = recordingsDirectory(context).canonicalFile
        val target = File(path).canonicalFile
        // Canonical paths resolve ".." and symlinks, so only .wav files directly inside the
        // recordings directory are deleted.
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
        // An unparsable end time falls back to the modification time, while an unparsable start
        // drops the file.
        val endedAtMillis = parseTimestamp(match.groupValues[2]) ?: lastModified()
        val vadKind = match.groupValues[3]
        // Skip the 44-byte WAV header; 2 bytes per sample.
        val pcmBytes = maxOf(0L, length() - 44L)
        // Example: 320,044 bytes at 16000 Hz gives 160,000 samples and 10,000 ms. A rate of zero
        // or less uses the wall-clock span.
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
