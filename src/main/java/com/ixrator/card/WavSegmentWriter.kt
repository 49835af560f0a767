/*
 * Streams mono 16-bit PCM frames into a ".partial" file behind a 44-byte zeroed placeholder
 * header. On finalizeSegment it fills in the real RIFF/WAVE header from the counted payload length
 * and renames the file to a ".wav" name holding the start and end timestamps. Writes must come
 * before finalizeSegment or abort, since both close the shared RandomAccessFile. A segment with no
 * samples is deleted instead of kept.
 */
package com.ixrator.card

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WavSegmentWriter(
    private val directory: File,
    private val sampleRateHz: Int,
    private val vadKind: VadKind,
    private val startedAtMillis: Long,
) {
    private val tempFile: File
    private val raf: RandomAccessFile

    /**
     * Counts only PCM payload bytes, never the header, and becomes the data chunk size; a
     * 320-sample frame adds 640.
     */
    private var dataBytesWritten = 0L
    private var finalized = false

    init {
        directory.mkdirs()
        tempFile = File(
            directory,
            "${formatTimestamp(startedAtMillis)}_${vadKind.displayName}.partial",
        )
        raf = RandomAccessFile(tempFile, "rw")
        writePlaceholderHeader()
    }

    fun writeFrame(frame: PcmFrame) {
        writeSamples(frame.samples)
    }

    fun writeFrames(frames: List<PcmFrame>) {
        frames.forEach(::writeFrame)
    }

    /**
     * Returns null on a second call or when no samples were written, in which case the partial
     * file is deleted. If the rename fails, the returned description points at the still-named
     * ".partial" file.
     */
    fun finalizeSegment(endedAtMillis: Long): LocalRecordingItem? {
        if (finalized) return null
        finalized = true

        // The header must be written before close, while the file is still open for seeking.
        writeHeader(dataBytesWritten)
        raf.close()

        if (dataBytesWritten <= 0L) {
            tempFile.delete()
            return null
        }

        val finalFile = File(
            directory,
            "${formatTimestamp(startedAtMillis)}__${formatTimestamp(endedAtMillis)}__${vadKind.displayName}.wav",
        )
        if (finalFile.exists()) finalFile.delete()
        val renamed = tempFile.renameTo(finalFile)
        val output = if (renamed) finalFile else tempFile
        return LocalRecordingStore.describe(output, sampleRateHz)
    }

    fun abort() {
        runCatching { raf.close() }
        if (!finalized) {
            runCatching { tempFile.delete() }
        }
    }

    private fun writeSamples(samples: ShortArray) {
        // WAV stores samples little-endian, two bytes each.
        val bytes = ByteBuffer.allocate(samples.size * Short.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { bytes.putShort(it) }
        raf.write(bytes.array())
        dataBytesWritten += bytes.capacity()
    }

    private fun writePlaceholderHeader() {
        raf.setLength(0L)
        // Reserves the header space so samples start at byte 44; writeHeader later overwrites
        // these zeros in place.
        raf.write(ByteArray(WAV_HEADER_BYTES))
    }

    private fun writeHeader(dataBytes: Long) {
        raf.seek(0L)

        val byteRate = sampleRateHz * CHANNEL_COUNT * Short.SIZE_BYTES
        val blockAlign = CHANNEL_COUNT * Short.SIZE_BYTES
        val bitsPerSample = Short.SIZE_BITS
        // Counts the 36 header bytes after the size field plus the payload, clamped because the
        // field is 32 bits; 640 payload bytes gives 676.
        val riffChunkSize = (36L + dataBytes).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

        raf.writeBytes("RIFF")
        raf.writeIntLe(riffChunkSize)
        raf.writeBytes("WAVE")
        raf.writeBytes("fmt ")
        // 16 is the fmt chunk length, and format code 1 is uncompressed PCM.
        raf.writeIntLe(16)
        raf.writeShortLe(1)
        raf.writeShortLe(CHANNEL_COUNT)
        raf.writeIntLe(sampleRateHz)
        raf.writeIntLe(byteRate)
        raf.writeShortLe(blockAlign)
        raf.writeShortLe(bitsPerSample)
        raf.writeBytes("data")
        raf.writeIntLe(dataBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
    }

    companion object {
        private const val CHANNEL_COUNT = 1
        private const val WAV_HEADER_BYTES = 44
    }
}
