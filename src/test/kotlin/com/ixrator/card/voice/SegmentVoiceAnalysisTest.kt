/*
 * Tests the per-segment voice analysis. The first test builds a segment from synthesized speech in
 * two voices, seals it through the recording service and uploads it. It then checks the VAD
 * intervals, the per-interval speaker embeddings and that the server received both exactly as
 * stored locally. A second test shows that silence yields an empty interval list and no
 * embeddings. A third runs the speaker self-check and reads its JSON report. The upload test
 * resets WorkManager itself, so only that test needs a server, network callbacks and looper
 * pumping.
 */
package com.ixrator.card.voice

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.ixrator.card.LocalRecordingItem
import com.ixrator.card.LocalRecordingStore
import com.ixrator.card.MicrophoneForegroundService
import com.ixrator.card.db.FinalizedSegmentMeta
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.RecordingRepository
import com.ixrator.card.db.closeDatabase
import com.ixrator.card.db.sealedMeta
import com.ixrator.card.db.writeWav
import com.ixrator.card.stubs.StandInServer
import com.ixrator.card.stubs.StandInState
import com.ixrator.card.ui4.runSpeakerSelfCheck
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadApi
import com.ixrator.card.upload.UploadConfig
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.Executors
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SegmentVoiceAnalysisTest {
    private lateinit var context: Context
    private lateinit var dir: File
    private lateinit var db: IxraTorDatabase
    private lateinit var repo: RecordingRepository

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        // mkdirs makes sure the recordings directory exists before segments are written into it.
        dir = LocalRecordingStore.recordingsDirectory(context).apply { mkdirs() }
        db = IxraTorDatabase.get(context)
        repo = RecordingRepository(context, db, dir)
    }

    @After
    fun tearDown() {
        closeDatabase(IxraTorDatabase.get(context))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun twoVoicesGetTwoIntervalsWithOneEmbeddingEachSentWithTheSegment() {
        // Same reset of WorkManager's static instances as in UploadTest, done only in the test
        // that uploads.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        val server = StandInServer("615243").start()
        // finally stops the server even when an assertion or timeout fails.
        try {
            UploadConfig.setBaseUrl(context, server.baseUrl + "/")
            // Pairs through UploadApi directly and stores the token, skipping RecordingController.
            TokenStore.save(context, UploadApi.pair(UploadConfig.baseUrl(context), "615243", "d1", "test", "t"), "d1", "test")
            // A 1.5 s gap separates the two voices, so VAD should close the first interval before
            // the second starts.
            val pcm = silence(500) + speak("en-us+m3", "the weather is fine today") + silence(1500) +
                speak("en-us+f4", "please send me the report") + silence(500)
            val wav = File(dir, "v1_0.wav").also { writeWav(it, pcm) }
            MicrophoneForegroundService.onSegmentSealed(context, LocalRecordingItem(wav.name, wav.path, 0L, 6_000L, 6_000L, wav.length(), "silero", 16_000, sessionId = "v1"))

            // Waits until any segment on the server reaches VERIFIED.
            waitUntil { server.state.table(StandInState.SEGMENTS).values.any { it.optString("state") == "VERIFIED" } }
            val segmentId = runBlocking { repo.listSegments() }.single().id
            // The worker marks the local rows after the server has verified the upload.
            waitUntil { runBlocking { db.speakerEmbeddingDao().forSegment(segmentId) }.all { it.state == "UPLOADED" } }
            val intervals = JSONArray(runBlocking { repo.vadIntervalsFor(segmentId) })
            assertEquals(2, intervals.length())
            // The second interval must start after the first ends, so they do not overlap.
            assertTrue(intervals.getJSONObject(1).getLong("startMs") > intervals.getJSONObject(0).getLong("endMs"))
            val embeddings = JSONArray(runBlocking { repo.speakerEmbeddingsFor(segmentId) })
            assertEquals(2, embeddings.length())
            // The second embedding is aligned to the second interval's start.
            assertEquals(intervals.getJSONObject(1).getLong("startMs"), embeddings.getJSONObject(1).getLong("startMs"))
            val (a, b) = (0..1).map { i -> embeddings.getJSONObject(i).getJSONArray("vector").let { v -> DoubleArray(v.length()) { v.getDouble(it) } } }
            assertEquals(SpeakerEmbeddingConfig.EMBEDDING_DIM, a.size)
            // Each embedding is unit length: the square root of the sum of squares is 1 within
            // 0.001.
            assertEquals(1.0, sqrt(a.sumOf { it * it }), 1e-3)
            // Two voices give two different voiceprints.
            assertTrue(a.indices.sumOf { a[it] * b[it] } < 0.999)

            val sent = server.state.table(StandInState.SEGMENTS).getValue(segmentId)
            // The server received the same JSON text that is stored locally.
            assertEquals(intervals.toString(), sent.getJSONArray("vadIntervals").toString())
            assertEquals(embeddings.toString(), sent.getJSONArray("speakerEmbeddings").toString())
            // Intervals are stored as one row per segment, but embeddings as one row each.
            assertEquals(listOf("UPLOADED"), runBlocking { db.vadIntervalDao().forSegment(segmentId) }.map { it.state })
            assertEquals(listOf("UPLOADED", "UPLOADED"), runBlocking { db.speakerEmbeddingDao().forSegment(segmentId) }.map { it.state })
        } finally {
            server.stop()
        }
    }

    @Test
    fun segmentWithNoSpeechGetsNone() = runBlocking {
        // sealedMeta writes a 3 s all-zero WAV for session v2 and returns its metadata.
        val meta = sealedMeta(dir, "v2", 0, silence(3000))
        val segmentId = seal(meta)
        // No speech gives an empty JSON array for intervals but null for embeddings.
        assertEquals("[]", repo.vadIntervalsFor(segmentId))
        assertNull(repo.speakerEmbeddingsFor(segmentId))
    }

    @Test
    fun selfCheckWritesItsReport() = runBlocking {
        val result = mutableStateOf<String?>(null)
        val running = mutableStateOf(true)
        // The check runs to completion inside runBlocking, so running is already false on return.
        runSpeakerSelfCheck(context, result, running)
        assertFalse(running.value)
        val report = JSONObject(File(context.cacheDir, SpeakerSelfCheck.REPORT_FILE).readText())
        assertEquals(192, report.getInt("dim"))
        assertEquals(400, report.getInt("frames"))
        assertEquals(1.0, report.getDouble("norm"), 1e-3)
        // The result text shows dim, frames and norm, with the norm printed to six decimals.
        assertEquals("dim=192 frames=400 norm=1.000000", result.value)
    }

    /** As the recording service seals a segment: its analysis, then its row and upload job. */
    private suspend fun seal(meta: FinalizedSegmentMeta): String {
        // Analysis runs before the row is recorded, under the same segment id.
        SegmentVoiceAnalysis.run(context, db, dir, "seg-${meta.sessionId}", meta)
        return repo.recordFinalizedSegment(meta, "seg-${meta.sessionId}")
    }

    /** Runs the main looper and reports a validated network (WorkManager waits for one) until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * 16 samples per millisecond at 16 kHz, all zero.
     */
    private fun silence(ms: Int) = ShortArray(16 * ms)

    /** 16 kHz mono speech of [text] in an espeak-ng [voice]. */
    private fun speak(voice: String, text: String): ShortArray {
        val wav = File.createTempFile("tts", ".wav")
        val raw = File.createTempFile("tts", ".raw")
        // Needs espeak-ng and sox on the PATH; if either exits non-zero, the test fails with that
        // tool's output.
        run("espeak-ng", "-v", voice, "-w", wav.path, text)
        // Converts to raw signed 16-bit little-endian mono at 16 kHz, the layout the buffer below
        // reads.
        run("sox", wav.path, "-t", "raw", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", raw.path)
        val buffer = ByteBuffer.wrap(raw.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Copies every sample out, then deletes both temporary files.
        return ShortArray(buffer.remaining()).also { buffer.get(it); wav.delete(); raw.delete() }
    }

    private fun run(vararg command: String) {
        // stderr is merged into stdout so one read drains both, and reading before waitFor keeps a
        // full pipe from blocking the tool.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command[0]} failed: $output" }
    }
}
