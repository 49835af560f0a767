package com.ixrator.card.ai

import android.content.Context
import android.os.Looper
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.closeDatabase
import com.ixrator.card.stubs.StandInServer
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.upload.SegmentPayload
import com.ixrator.card.upload.SessionPayload
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadApi
import com.ixrator.card.upload.UploadConfig
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The stand-in server, the app paired with it, and sessions uploaded through the app's UploadApi. */
class AiStandIn(private val context: Context) {
    /**
     * Property initializers and the init block run in declaration order, so the server is started
     * and paired before init stores the URL and token.
     */
    val server = StandInServer("123456").start()
    val token: String = UploadApi.pair(server.baseUrl, "123456", "dev-1", "test", "0.11.18")

    init {
        UploadConfig.setBaseUrl(context, server.baseUrl)
        TokenStore.save(context, token, "dev-1", "test")
        // These states belong to a controller that lives for the whole process; clearing them
        // keeps an earlier test's values from being read.
        TranscriptController.aiContentsState.value = null
        TranscriptController.allAiContentsState.value = null
        TranscriptController.journalState.value = null
    }

    /** Uploads one session of one segment whose VAD found speech in [intervals] (ms) and has it transcribed; returns its id. */
    fun uploadSession(intervals: List<Pair<Long, Long>>, startedAt: Instant = Instant.now().minusSeconds(60)): String {
        val sessionId = UUID.randomUUID().toString()
        val segmentId = UUID.randomUUID().toString()
        // The segment ends 500 ms after the last speech; for intervals ending at 2000 and 7000 ms,
        // durationMs is 7500.
        val durationMs = intervals.maxOf { it.second } + 500
        // A 44-byte WAV header plus 32 bytes per ms (16 kHz, 16-bit, mono) of zeros: 7500 ms gives
        // 44 + 240000 = 240044 bytes.
        val wav = ByteArray(44 + (durationMs * 32).toInt())
        val sha = UploadApi.sha256Hex(wav)
        UploadApi.ensureSession(server.baseUrl, token, SessionPayload(sessionId, "dev-1", "AUTO",
            startedAt.toString(), startedAt.plusMillis(durationMs).toString(), ZoneId.systemDefault().id))
        val vad = JSONArray(intervals.map { JSONObject().put("startMs", it.first).put("endMs", it.second) })
        UploadApi.registerSegment(server.baseUrl, token, sessionId, SegmentPayload(segmentId, 1, "$segmentId.wav",
            startedAt.toString(), startedAt.plusMillis(durationMs).toString(), durationMs, wav.size.toLong(), sha,
            "PCM_WAV", 16_000, 1, vad))
        val upload = UploadApi.createOrResumeUpload(server.baseUrl, token, segmentId, wav.size.toLong(), sha, wav.size)
        // One chunk from offset 0 covers the whole file, so completeUpload can follow directly.
        UploadApi.putChunk(server.baseUrl, token, upload.uploadId, 0, wav.size.toLong(), wav.size.toLong(), wav)
        UploadApi.completeUpload(server.baseUrl, token, upload.uploadId)
        // check throws if the transcription run reports false, so a caller never gets back an
        // untranscribed session id.
        check(runBlocking { TranscriptController.runTranscriptionNow(context) })
        return sessionId
    }

    fun stop() {
        // Runs queued main-thread work first, before the server stops and the database is closed
        // and its singleton cleared.
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
        closeDatabase(IxraTorDatabase.get(context))
    }
}
