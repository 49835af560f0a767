package com.ixrator.card.db

import android.content.Context
import androidx.room.withTransaction
import java.io.File
import java.security.MessageDigest
import java.time.ZoneId
import java.util.UUID

/**
 * Recording-side reads and writes over the DAOs: segment rows, their upload jobs and the on-device
 * voice analysis (VAD intervals, speaker embeddings) that is sent with each segment.
 * [store] is the recordings folder; segment rows keep paths relative to it.
 */
class RecordingRepository(
    context: Context,
    private val database: IxraTorDatabase,
    private val store: File,
) {
    private val sessions = database.recordingSessionDao()
    private val segments = database.audioSegmentDao()
    private val jobs = database.uploadJobDao()
    private val vadIntervals = database.vadIntervalDao()
    private val embeddings = database.speakerEmbeddingDao()

    /**
     * A sealed segment becomes a FINALIZED segment row plus a READY upload job, in one transaction.
     * Its recording session row is created (ACTIVE) if it does not exist yet. Returns the segment id.
     */
    suspend fun recordFinalizedSegment(meta: FinalizedSegmentMeta, segmentId: String = UUID.randomUUID().toString()): String {
        val now = System.currentTimeMillis()
        val sha = runCatching { defaultSha256(File(store, meta.relativePath)) }.getOrNull()
        database.withTransaction {
            if (sessions.get(meta.sessionId) == null) {
                sessions.upsert(
                    RecordingSessionEntity(
                        id = meta.sessionId, listeningSessionId = null, mode = meta.mode.name,
                        startedAtUtcMs = meta.startedAtUtcMs, endedAtUtcMs = null,
                        startedElapsedNs = meta.startedElapsedNs, endedElapsedNs = null,
                        timezoneId = ZoneId.systemDefault().id, state = RecordingSessionState.ACTIVE.name,
                        endReason = null, mediaPlaybackObserved = false, favorite = false,
                        localRetention = LocalRetention.DEFAULT.name, serverRetention = ServerRetention.DEFAULT.name,
                        createdAtUtcMs = now, updatedAtUtcMs = now,
                    )
                )
            }
            segments.upsert(
                AudioSegmentEntity(
                    id = segmentId, recordingSessionId = meta.sessionId, segmentIndex = meta.segmentIndex,
                    state = SegmentState.FINALIZED.name, relativePath = meta.relativePath, temporaryPath = null,
                    codec = AudioCodec.PCM_WAV.name, sampleRateHz = meta.sampleRateHz, channelCount = 1,
                    bitDepth = 16, bitrateBps = null,
                    startedAtUtcMs = meta.startedAtUtcMs, endedAtUtcMs = meta.endedAtUtcMs,
                    startedElapsedNs = meta.startedElapsedNs, endedElapsedNs = meta.endedElapsedNs,
                    firstFrameIndex = meta.firstFrameIndex, lastFrameIndex = meta.lastFrameIndex,
                    overlapFramesBefore = meta.overlapFramesBefore,
                    durationMs = wavDurationMs(meta.sizeBytes, meta.sampleRateHz), sizeBytes = meta.sizeBytes,
                    sha256 = sha, recoveryNote = null, createdAtUtcMs = now, finalizedAtUtcMs = now,
                )
            )
            jobs.upsert(newJob(segmentId, now))
        }
        return segmentId
    }

    /** FAILED_MANUAL_ACTION (and waiting) jobs go back to READY. */
    suspend fun resetAllFailedForRetry() = jobs.resetAllFailedForRetry(System.currentTimeMillis())

    /** Job count per UploadJobState name; a state with no rows counts 0. */
    suspend fun uploadCounts(): Map<String, Int> =
        JOB_STATES.associateWith { jobs.countByStates(listOf(it)) }

    /** The file was deleted by the user; its row stays, marked LOCAL_DELETED. */
    suspend fun markSegmentLocalDeleted(fileName: String) {
        val segment = segments.byRelativePath(fileName) ?: return
        segments.setState(segment.id, SegmentState.LOCAL_DELETED.name, segment.recoveryNote)
    }

    /**
     * Oldest jobs first that are due now: READY, UPLOADING (an interrupted run) and RETRY_WAIT
     * whose next attempt time has come.
     */
    suspend fun pendingUploadRows(limit: Int): List<UploadJobRow> {
        val now = System.currentTimeMillis()
        return jobs.pendingRows(PENDING_STATES, -1)
            .filter { it.nextAttemptAtUtcMs == null || it.nextAttemptAtUtcMs <= now }
            .take(limit)
    }

    suspend fun markUploadProgress(
        jobId: String,
        state: String,
        lastHttpStatus: Int?,
        lastErrorCode: String?,
        lastErrorMessage: String?,
        nextAttemptAt: Long?,
        attemptCount: Int,
        uploadId: String?,
        nextOffsetBytes: Long,
    ) = jobs.updateProgress(
        jobId, state, lastHttpStatus, lastErrorCode, lastErrorMessage,
        nextAttemptAt, attemptCount, uploadId, nextOffsetBytes, System.currentTimeMillis(),
    )

    suspend fun markUploadVerified(jobId: String, segmentId: String, verifiedAt: Long) =
        jobs.markVerified(jobId, UploadJobState.VERIFIED, segmentId, verifiedAt, null, System.currentTimeMillis())

    /** The segment's speech intervals as a JSON array, or null when it was not analysed. */
    suspend fun vadIntervalsFor(segmentId: String): String? =
        vadIntervals.forSegment(segmentId).firstOrNull()?.intervalsJson

    /** One JSON object per embedded interval, or null when there is none. */
    suspend fun speakerEmbeddingsFor(segmentId: String): String? =
        embeddings.forSegment(segmentId).takeIf { it.isNotEmpty() }
            ?.joinToString(",", "[", "]") { it.embeddingJson }

    suspend fun markVadIntervalsUploaded(segmentId: String) =
        vadIntervals.markUploaded(segmentId, VadIntervalState.UPLOADED, System.currentTimeMillis())

    suspend fun markSpeakerEmbeddingsUploaded(segmentId: String) =
        embeddings.markUploaded(segmentId, SpeakerEmbeddingState.UPLOADED, System.currentTimeMillis())

    suspend fun listSegments(): List<AudioSegmentEntity> = segments.all()

    suspend fun markSegmentMissing(id: String) =
        segments.setState(id, SegmentState.MISSING.name, "file not found on disk")

    /**
     * Records a quarantined `.partial` file as a CORRUPTED segment under its own session id.
     * A second scan of the same file updates the same row.
     */
    suspend fun insertCorruptSegment(originalName: String, finalPath: String) {
        val now = System.currentTimeMillis()
        val existing = segments.byRelativePath(finalPath)
        val file = File(store, finalPath)
        segments.upsert(
            AudioSegmentEntity(
                id = existing?.id ?: UUID.randomUUID().toString(),
                recordingSessionId = existing?.recordingSessionId ?: UUID.randomUUID().toString(),
                segmentIndex = 0, state = SegmentState.CORRUPTED.name, relativePath = finalPath,
                temporaryPath = originalName, codec = AudioCodec.PCM_WAV.name, sampleRateHz = 16_000,
                channelCount = 1, bitDepth = 16, bitrateBps = null,
                startedAtUtcMs = file.lastModified(), endedAtUtcMs = null, startedElapsedNs = 0L,
                endedElapsedNs = null, firstFrameIndex = 0L, lastFrameIndex = null, overlapFramesBefore = 0,
                durationMs = null, sizeBytes = file.length(), sha256 = null,
                recoveryNote = "quarantined partial: $originalName",
                createdAtUtcMs = existing?.createdAtUtcMs ?: now, finalizedAtUtcMs = null,
            )
        )
    }

    /** A finished (READY) session for a WAV found on disk with no row. */
    suspend fun upsertLegacySession(
        sessionId: String,
        startedAtEpochMs: Long,
        endedAtEpochMs: Long,
        recordingMode: RecordingMode,
        updatedAtEpochMs: Long,
    ) = sessions.upsert(
        RecordingSessionEntity(
            id = sessionId, listeningSessionId = null, mode = recordingMode.name,
            startedAtUtcMs = startedAtEpochMs, endedAtUtcMs = endedAtEpochMs,
            startedElapsedNs = 0L, endedElapsedNs = null, timezoneId = ZoneId.systemDefault().id,
            state = RecordingSessionState.READY.name, endReason = null,
            mediaPlaybackObserved = false, favorite = false,
            localRetention = LocalRetention.DEFAULT.name, serverRetention = ServerRetention.DEFAULT.name,
            createdAtUtcMs = updatedAtEpochMs, updatedAtUtcMs = updatedAtEpochMs,
        )
    )

    /** The imported WAV's FINALIZED segment row, with an upload job so it reaches the server. */
    suspend fun upsertLegacySegment(
        segmentId: String,
        sessionId: String,
        relativePath: String,
        startedAtEpochMs: Long,
        endedAtEpochMs: Long,
        sizeBytes: Long,
        sha256: String?,
        durationMs: Long,
        sampleRate: Int,
        updatedAtEpochMs: Long,
    ) = database.withTransaction {
        segments.upsert(
            AudioSegmentEntity(
                id = segmentId, recordingSessionId = sessionId, segmentIndex = 0,
                state = SegmentState.FINALIZED.name, relativePath = relativePath, temporaryPath = null,
                codec = AudioCodec.PCM_WAV.name, sampleRateHz = sampleRate, channelCount = 1,
                bitDepth = 16, bitrateBps = null,
                startedAtUtcMs = startedAtEpochMs, endedAtUtcMs = endedAtEpochMs,
                startedElapsedNs = 0L, endedElapsedNs = null, firstFrameIndex = 0L, lastFrameIndex = null,
                overlapFramesBefore = 0, durationMs = durationMs, sizeBytes = sizeBytes, sha256 = sha256,
                recoveryNote = "legacy import", createdAtUtcMs = updatedAtEpochMs,
                finalizedAtUtcMs = updatedAtEpochMs,
            )
        )
        if (jobs.bySegment(segmentId) == null) jobs.upsert(newJob(segmentId, updatedAtEpochMs))
    }

    private fun newJob(segmentId: String, now: Long) = UploadJobEntity(
        id = UUID.randomUUID().toString(), segmentId = segmentId, state = UploadJobState.READY,
        serverUploadId = null, nextOffsetBytes = 0L, attemptCount = 0, nextAttemptAtUtcMs = null,
        lastHttpStatus = null, lastErrorCode = null, lastErrorSafeMessage = null,
        serverSegmentId = null, serverVerifiedAtUtcMs = null, createdAtUtcMs = now, updatedAtUtcMs = now,
    )

    companion object {
        private val JOB_STATES = listOf(
            UploadJobState.READY, UploadJobState.SCHEDULED, UploadJobState.UPLOADING,
            UploadJobState.UPLOADED, UploadJobState.VERIFIED, UploadJobState.RETRY_WAIT,
            UploadJobState.FAILED_MANUAL_ACTION, UploadJobState.CANCELLED,
        )
        private val PENDING_STATES =
            listOf(UploadJobState.READY, UploadJobState.UPLOADING, UploadJobState.RETRY_WAIT)

        /** PCM16 mono after a 44-byte WAV header. */
        private fun wavDurationMs(sizeBytes: Long, sampleRateHz: Int): Long =
            ((sizeBytes - 44).coerceAtLeast(0) / 2L) * 1000L / sampleRateHz

        /** Lower-case hex SHA-256 of the file's bytes. */
        fun defaultSha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
