/*
 * Runs as a WorkManager coroutine worker that pushes recorded audio segments to the upload server.
 * When a token is stored, it takes up to five pending upload jobs from RecordingRepository and
 * skips the session that is still being recorded. For each job, uploadOne calls UploadApi in a
 * fixed order: ensure the session, register the segment with its metadata, create or resume an
 * upload, send the file in chunks from the server's offset, then complete it. Each step's state is
 * written back to the job row. Failures are sorted by UploadPolicy into an Outcome, and doWork
 * reschedules itself for the earliest retry time unless authentication failed.
 */
package com.ixrator.card.upload

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixrator.card.LocalRecordingStore
import com.ixrator.card.RecordingController
import com.ixrator.card.db.RecordingRepository
import com.ixrator.card.db.UploadJobRow
import com.ixrator.card.db.IxraTorDatabase
import java.io.File
import java.io.RandomAccessFile
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class UploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    companion object {
        private const val TAG = "vmc-upload-worker"
    }

    /**
     * Runs on the IO dispatcher because the database calls and the file reads block. Each path
     * that reaches the end returns success, so retry timing comes from UploadScheduler rather than
     * from WorkManager's own retry.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        val token = TokenStore.token(context)

        // With no token, no job is attempted and no follow-up run is scheduled here.
        if (token == null) {
            return@withContext Result.success()
        }

        val database = IxraTorDatabase.get(context)
        val repository = RecordingRepository(
            context,
            database,
            LocalRecordingStore.recordingsDirectory(context),
        )
        val baseUrl = UploadConfig.baseUrl(context)

        // Caps one run at five jobs, so a long backlog is handled over several runs.
        val rows = repository.pendingUploadRows(limit = 5)
        var hasAuthRequired = false
        // Holds the smallest nextAttemptAt among Retryable outcomes in this run. For example,
        // retries due at 9000 and 7000 leave 7000.
        var earliestRetryAt: Long? = null

        for (row in rows) {
            // The session that is still being recorded is left for a later run.
            if (row.sessionId == RecordingController.activeRecordingSessionId) {
                continue
            }

            // Jobs are handled one at a time, so each job's chunks finish or fail before the next
            // job starts.
            val outcome = uploadOne(context, repository, baseUrl, token, row)

            when (outcome) {
                Outcome.Done -> Unit
                is Outcome.Retryable -> {
                    if (earliestRetryAt == null || outcome.nextAttemptAt < earliestRetryAt) {
                        earliestRetryAt = outcome.nextAttemptAt
                    }
                }
                // An auth failure ends the loop, so later rows in the batch are not sent with the
                // same token in this run.
                Outcome.AuthRequired -> {
                    hasAuthRequired = true
                    break
                }
                Outcome.NonRetryable -> Unit
            }
        }

        // Runs after the loop, including the early break, so the summary reflects every state
        // change made in this run.
        RecordingController.refreshUploadSummary(context)

        val nextAt = earliestRetryAt
        // Reschedules only when some job is waiting to retry and no auth failure happened. A due
        // time already in the past gives a negative delay; for example, -2000 ms is raised to 0,
        // and the next run starts at once.
        if (!hasAuthRequired && nextAt != null) {
            val delayMs = nextAt - System.currentTimeMillis()
            UploadScheduler.scheduleNow(context, delayMs.coerceAtLeast(0))
        }

        Result.success()
    }

    /**
     * Carries one job's result back to doWork, which uses it to track the earliest retry time or
     * to stop the batch.
     */
    private sealed interface Outcome {
        data object Done : Outcome
        data class Retryable(val nextAttemptAt: Long) : Outcome
        data object NonRetryable : Outcome
        data object AuthRequired : Outcome
    }

    private suspend fun uploadOne(
        context: Context,
        repository: RecordingRepository,
        baseUrl: String,
        token: String,
        row: UploadJobRow,
    ): Outcome {
        val now = System.currentTimeMillis()
        val jobId = row.jobId
        // The count is raised before any work and stored on every exit path, so it counts failed
        // attempts too. The backoff and give-up checks read it.
        val attemptCount = row.attemptCount + 1
        // Marks the job UPLOADING and clears the previous error fields first, keeping the stored
        // offset unchanged.
        repository.markUploadProgress(
            jobId = jobId,
            state = "UPLOADING",
            lastHttpStatus = null,
            lastErrorCode = null,
            lastErrorMessage = null,
            nextAttemptAt = null,
            attemptCount = attemptCount,
            uploadId = null,
            nextOffsetBytes = row.nextOffsetBytes,
        )

        val sourceFile = File(
            LocalRecordingStore.recordingsDirectory(context),
            row.relativePath,
        )
        // A missing local file cannot be fixed by retrying. It is recorded with status 404 even
        // though no HTTP call was made, and the job needs manual action.
        if (!sourceFile.isFile) {
            repository.markUploadProgress(
                jobId = jobId,
                state = "FAILED_MANUAL_ACTION",
                lastHttpStatus = 404,
                lastErrorCode = "LOCAL_FILE_MISSING",
                lastErrorMessage = "本地录音文件不存在",
                nextAttemptAt = null,
                attemptCount = attemptCount,
                uploadId = null,
                nextOffsetBytes = row.nextOffsetBytes,
            )
            return Outcome.NonRetryable
        }

        // A row without a stored size falls back to the file's current length on disk.
        val sizeBytes = row.sizeBytes ?: sourceFile.length()
        val sha256 = row.sha256
        // The checksum is not computed here. A job without one stops before any server call
        // because both segment registration and upload creation send it.
        if (sha256 == null) {
            repository.markUploadProgress(
                jobId = jobId,
                state = "FAILED_MANUAL_ACTION",
                lastHttpStatus = null,
                lastErrorCode = "SHA256_MISSING",
                lastErrorMessage = "缺少文件校验值",
                nextAttemptAt = null,
                attemptCount = attemptCount,
                uploadId = null,
                nextOffsetBytes = row.nextOffsetBytes,
            )
            return Outcome.NonRetryable
        }

        val segmentId = row.segmentId

        return try {
            val deviceId = TokenStore.deviceId(context) ?: ""
            // endedAt stays null for a session that has no end time yet.
            val session = SessionPayload(
                sessionId = row.sessionId,
                deviceId = deviceId,
                captureMode = row.mode,
                startedAt = Instant.ofEpochMilli(row.startedAtUtcMs).toString(),
                endedAt = row.endedAtUtcMs?.let { Instant.ofEpochMilli(it).toString() },
                timezoneId = row.timezoneId,
            )
            UploadApi.ensureSession(baseUrl, token, session)

            // The segment's end time falls back to its start time, and its duration falls back to
            // 0, when the row lacks them.
            val segment = SegmentPayload(
                segmentId = segmentId,
                sequenceNo = row.sequenceNo,
                filename = row.filename,
                startedAt = Instant.ofEpochMilli(row.startedAtUtcMs).toString(),
                endedAt = Instant.ofEpochMilli(row.endedAtUtcMs ?: row.startedAtUtcMs).toString(),
                durationMs = row.durationMs ?: 0,
                byteSize = sizeBytes,
                sha256 = sha256,
                codec = row.codec,
                sampleRateHz = row.sampleRateHz,
                channelCount = row.channelCount,
                vadIntervals = repository.vadIntervalsFor(segmentId)
                    ?.let { runCatching { JSONArray(it) }.getOrNull() },
                speakerEmbeddings = repository.speakerEmbeddingsFor(segmentId)
                    ?.let { runCatching { JSONArray(it) }.getOrNull() },
            )
            UploadApi.registerSegment(baseUrl, token, row.sessionId, segment)

            // The server returns the upload id and the offset where it expects the next byte. This
            // lets an interrupted upload continue without resending earlier chunks.
            val upload = UploadApi.createOrResumeUpload(
                baseUrl = baseUrl,
                token = token,
                segmentId = row.segmentId,
                byteSize = sizeBytes,
                sha256 = sha256,
                chunkSize = UploadPolicy.CHUNK_SIZE,
            )

            var offset = upload.nextOffset
            // If the server already holds every byte, no chunk is sent and the flow goes straight
            // to completeUpload.
            if (offset < sizeBytes) {
                RandomAccessFile(sourceFile, "r").use { raf ->
                    while (offset < sizeBytes) {
                        // Each chunk ends at the next CHUNK_SIZE boundary or at the file size. For
                        // example, with a chunk size of 4, a size of 10 and an offset of 8, the
                        // chunk covers bytes 8 to 10, which is 2 bytes.
                        val chunkEnd = minOf(offset + UploadPolicy.CHUNK_SIZE, sizeBytes)
                        // The chunk length is at most CHUNK_SIZE, which bounds the Int conversion
                        // and the memory held per chunk.
                        val chunkBytes = ByteArray((chunkEnd - offset).toInt())
                        raf.seek(offset)
                        raf.readFully(chunkBytes)
                        // The next offset comes from the server's reply rather than from chunkEnd,
                        // and the loop ends once it reaches sizeBytes.
                        offset = UploadApi.putChunk(
                            baseUrl = baseUrl,
                            token = token,
                            uploadId = upload.uploadId,
                            start = offset,
                            endExclusive = chunkEnd,
                            total = sizeBytes,
                            bytes = chunkBytes,
                        )
                        // Saves the upload id and the new offset after every chunk.
                        repository.markUploadProgress(
                            jobId = jobId,
                            state = "UPLOADING",
                            lastHttpStatus = null,
                            lastErrorCode = null,
                            lastErrorMessage = null,
                            nextAttemptAt = null,
                            attemptCount = attemptCount,
                            uploadId = upload.uploadId,
                            nextOffsetBytes = offset,
                        )
                    }
                }
            }

            // The job is marked verified only after completeUpload returns. The VAD and embedding
            // rows are then flagged as uploaded, and the controller is notified.
            UploadApi.completeUpload(baseUrl, token, upload.uploadId)
            repository.markUploadVerified(
                jobId = jobId,
                segmentId = segmentId,
                verifiedAt = System.currentTimeMillis(),
            )
            repository.markVadIntervalsUploaded(segmentId)
            repository.markSpeakerEmbeddingsUploaded(segmentId)
            Log.i(TAG, "segment verified: ${row.filename}")
            RecordingController.onUploadVerified(row.filename)
            Outcome.Done
        } catch (error: UploadApiException) {
            when (UploadPolicy.classify(error.httpStatus, error.errorCode)) {
                // The server reports the segment as already done, so the job is finished in the
                // same way as a normal success.
                UploadErrorClass.ALREADY_DONE -> {
                    repository.markUploadVerified(
                        jobId = jobId,
                        segmentId = segmentId,
                        verifiedAt = System.currentTimeMillis(),
                    )
                    repository.markVadIntervalsUploaded(segmentId)
                    repository.markSpeakerEmbeddingsUploaded(segmentId)
                    Log.i(TAG, "segment already verified server-side: ${row.filename}")
                    RecordingController.onUploadVerified(row.filename)
                    Outcome.Done
                }
                // The job waits for manual action, and returning AuthRequired makes doWork stop
                // the batch and skip rescheduling.
                UploadErrorClass.AUTH_REQUIRED -> {
                    repository.markUploadProgress(
                        jobId = jobId,
                        state = "FAILED_MANUAL_ACTION",
                        lastHttpStatus = error.httpStatus,
                        lastErrorCode = error.errorCode ?: "AUTH_REQUIRED",
                        lastErrorMessage = "需要重新配对",
                        nextAttemptAt = null,
                        attemptCount = attemptCount,
                        uploadId = null,
                        nextOffsetBytes = row.nextOffsetBytes,
                    )
                    Outcome.AuthRequired
                }
                UploadErrorClass.NON_RETRYABLE -> {
                    repository.markUploadProgress(
                        jobId = jobId,
                        state = "FAILED_MANUAL_ACTION",
                        lastHttpStatus = error.httpStatus,
                        lastErrorCode = error.errorCode,
                        lastErrorMessage = error.message ?: "不可重试错误",
                        nextAttemptAt = null,
                        attemptCount = attemptCount,
                        uploadId = null,
                        nextOffsetBytes = row.nextOffsetBytes,
                    )
                    Outcome.NonRetryable
                }
                UploadErrorClass.RETRYABLE -> {
                    // UploadPolicy decides from the attempt count and the error code whether to
                    // stop retrying. A job that gives up becomes a manual-action job.
                    if (UploadPolicy.shouldGiveUp(attemptCount, error.errorCode)) {
                        repository.markUploadProgress(
                            jobId = jobId,
                            state = "FAILED_MANUAL_ACTION",
                            lastHttpStatus = error.httpStatus,
                            lastErrorCode = error.errorCode,
                            lastErrorMessage = "已尝试 $attemptCount 次仍冲突，停止自动重试",
                            nextAttemptAt = null,
                            attemptCount = attemptCount,
                            uploadId = null,
                            nextOffsetBytes = row.nextOffsetBytes,
                        )
                        Outcome.NonRetryable
                    } else {
                        // The backoff grows with attemptCount according to UploadPolicy. This time
                        // is also what doWork uses to reschedule.
                        val nextAttemptAt = System.currentTimeMillis() + UploadPolicy.backoffDelayMs(attemptCount)
                        // Failure records clear the upload id and keep the row's original offset.
                        // The next attempt therefore takes its resume point from
                        // createOrResumeUpload.
                        repository.markUploadProgress(
                            jobId = jobId,
                            state = "RETRY_WAIT",
                            lastHttpStatus = error.httpStatus,
                            lastErrorCode = error.errorCode,
                            lastErrorMessage = "网络或服务器暂时不可用",
                            nextAttemptAt = nextAttemptAt,
                            attemptCount = attemptCount,
                            uploadId = null,
                            nextOffsetBytes = row.nextOffsetBytes,
                        )
                        Outcome.Retryable(nextAttemptAt)
                    }
                }
            }
        } catch (error: Exception) {
            val nextAttemptAt = System.currentTimeMillis() + UploadPolicy.backoffDelayMs(attemptCount)
            repository.markUploadProgress(
                jobId = jobId,
                state = "RETRY_WAIT",
                lastHttpStatus = null,
                lastErrorCode = "IO_ERROR",
                lastErrorMessage = error.message ?: "IO 错误",
                nextAttemptAt = nextAttemptAt,
                attemptCount = attemptCount,
                uploadId = null,
                nextOffsetBytes = row.nextOffsetBytes,
            )
            Outcome.Retryable(nextAttemptAt)
        }
    }
}
