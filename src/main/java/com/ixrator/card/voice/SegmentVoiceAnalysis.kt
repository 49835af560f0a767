package com.ixrator.card.voice

import android.content.Context
import android.util.Log
import com.ixrator.card.db.FinalizedSegmentMeta
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.SpeakerEmbeddingEntity
import com.ixrator.card.db.SpeakerEmbeddingState
import com.ixrator.card.db.VadIntervalEntity
import com.ixrator.card.db.VadIntervalState
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * On-device analysis of one sealed segment, run before its upload job is written so that the upload
 * finds the results: the speech intervals (Silero) go to one vad_interval row of the segment, and a
 * voiceprint of each interval to speaker_embedding rows. Failures are logged, never thrown; a
 * segment that could not be analysed is uploaded without them.
 */
object SegmentVoiceAnalysis {
    private const val TAG = "vmc-voice-analysis"
    private const val WAV_HEADER_BYTES = 44

    suspend fun run(context: Context, database: IxraTorDatabase, store: File, segmentId: String, meta: FinalizedSegmentMeta) {
        runCatching {
            val pcm = readPcm16(File(store, meta.relativePath))
            val durationMs = pcm.size * 1_000L / VadAnalysisConfig.SAMPLE_RATE_HZ
            if (durationMs > VadAnalysisConfig.MAX_ANALYSIS_MS) return
            val intervals = VadSegmentAnalyzer.analyzeWithSilero(context, pcm, durationMs)
            val now = System.currentTimeMillis()
            database.vadIntervalDao().upsert(
                VadIntervalEntity(
                    id = segmentId, segmentId = segmentId, recordingSessionId = meta.sessionId,
                    sequenceNo = meta.segmentIndex, startMs = 0L, endMs = durationMs, source = "silero",
                    intervalsJson = VadSegmentAnalyzer.toIntervalJson(intervals),
                    state = VadIntervalState.READY, createdAtUtcMs = now, updatedAtUtcMs = now,
                )
            )
            val embeddings = if (intervals.isEmpty()) emptyList()
                else OnnxSpeakerEmbeddingModel(context).use { SpeakerEmbedder(it).embed(pcm, intervals) }
            database.speakerEmbeddingDao().deleteForSegment(segmentId)
            database.speakerEmbeddingDao().upsertAll(embeddings.map {
                SpeakerEmbeddingEntity(
                    id = "$segmentId-${it.sequenceNo}", segmentId = segmentId, recordingSessionId = meta.sessionId,
                    sequenceNo = it.sequenceNo, startMs = it.startMs, endMs = it.endMs,
                    embeddingJson = it.toJson(), modelVersion = it.modelVersion,
                    state = SpeakerEmbeddingState.READY, createdAtUtcMs = now, updatedAtUtcMs = now,
                )
            })
        }.onFailure { Log.w(TAG, "analysis of ${meta.relativePath} failed: ${it.message}") }
    }

    /** The samples of a 16-bit mono WAV written by the recorder (44-byte header). */
    private fun readPcm16(file: File): ShortArray {
        val bytes = file.readBytes()
        val buffer = ByteBuffer.wrap(bytes, WAV_HEADER_BYTES, (bytes.size - WAV_HEADER_BYTES).coerceAtLeast(0))
            .slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(buffer.remaining()).also { buffer.get(it) }
    }
}
