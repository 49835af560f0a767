/*
 * Runs the upload path end to end against a StandInServer: pairing, a chunked upload checked byte
 * for byte, resuming a half-sent upload, and retry backoff ending in manual action. WorkManager is
 * rebuilt for each test, and tearDown waits for every unique run to finish before closing the
 * database. Robolectric does not advance by itself, so every wait goes through waitUntil.
 * waitUntil pumps the main looper and keeps reporting a validated network so that
 * network-constrained work can start. Segments are written with the real WAV writer and handed to
 * the recording service's sealing entry point, so scheduling starts the same way as in the app.
 */
package com.ixrator.card.upload

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.ixrator.card.LocalRecordingStore
import com.ixrator.card.MicrophoneForegroundService
import com.ixrator.card.PcmFrame
import com.ixrator.card.RecordingController
import com.ixrator.card.VadKind
import com.ixrator.card.WavSegmentWriter
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.RecordingRepository
import com.ixrator.card.db.closeDatabase
import com.ixrator.card.stubs.StandInServer
import com.ixrator.card.stubs.StandInState
import com.ixrator.card.stubs.fail
import com.ixrator.card.ui2.Ui2Prefs
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * The only pairing code the server accepts; pairsWithTheRightCodeOnly relies on any other code
     * failing.
     */
    private val code = "482913"
    private lateinit var context: Context
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        // WorkManager keeps its instance across tests: each test gets one on its own application.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            // Clears WorkManagerImpl's static instances through reflection, because
            // WorkManager.initialize throws once an instance exists.
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // A single-thread executor runs workers one at a time off the test thread.
        WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        server = StandInServer(code).start()
        UploadConfig.setBaseUrl(context, server.baseUrl + "/")
    }

    @After
    fun tearDown() {
        // No run may outlive the test and reopen the database of the next one.
        val work = WorkManager.getInstance(context)
        // cancelAllWork only requests cancellation, so the loop below waits until both unique
        // works report a finished state.
        work.cancelAllWork().result.get()
        waitUntil {
            listOf(UploadScheduler.NOW_WORK, UploadScheduler.BEAT_WORK)
                .all { name -> work.getWorkInfosForUniqueWork(name).get().all { it.state.isFinished } }
        }
        server.stop()
        // Closing the database makes IxraTorDatabase.get open a fresh one in the next test.
        closeDatabase(IxraTorDatabase.get(context))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pairsWithTheRightCodeOnly() {
        // pairWithCode suspends and returns a Result, so a wrong code shows up as a failure
        // message.
        val wrong = await { RecordingController.pairWithCode(context, "000000") }
        assertEquals("配对码不正确", wrong.exceptionOrNull()?.message)
        assertFalse(TokenStore.isPaired(context))

        // Spaces around the code must not stop pairing.
        assertTrue(await { RecordingController.pairWithCode(context, " $code ") }.isSuccess)
        // The server's device record must hold the same access token the app stored.
        val device = server.state.table(StandInState.DEVICES).getValue(TokenStore.deviceId(context)!!)
        assertEquals(TokenStore.token(context), device.getString("accessToken"))
        waitUntil { RecordingController.uploadSummaryState.value.paired }
        // Pairing schedules exactly one heartbeat run.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork(UploadScheduler.BEAT_WORK).get().size)
    }

    @Test
    fun sealedSegmentUploadsInChunksAndIsStoredWhole() {
        pair()
        // Twenty seconds gives 320,000 samples, and the file must span more than two chunks so at
        // least three chunk requests are sent.
        val file = seal("s1", seconds = 20)
        assertTrue(file.length() > 2 * UploadPolicy.CHUNK_SIZE)

        waitUntil { RecordingController.uploadSummaryState.value.verified == 1 }
        val segment = runBlocking { repository().listSegments() }.single()
        // The server's reassembled audio must equal the local file exactly.
        assertArrayEquals(file.readBytes(), server.state.audioOf(segment.id))
        val sent = server.state.table(StandInState.SEGMENTS).getValue(segment.id)
        assertEquals("VERIFIED", sent.getString("state"))
        // The recorder's own analysis goes with the segment.
        assertTrue(sent.has("vadIntervals"))
    }

    @Test
    fun interruptedUploadResumesFromNextOffset() {
        pair()
        // With auto upload off, the test can send the first chunk itself before the app uploads
        // anything.
        Ui2Prefs.setAutoUpload(context, false)
        val file = seal("s2", seconds = 12)
        // Reads up to five pending rows and waits until there is exactly one.
        val row = waitFor { runBlocking { repository().pendingUploadRows(5) }.singleOrNull() }

        // An earlier run sent the first chunk and then lost the connection.
        val baseUrl = UploadConfig.baseUrl(context)
        val token = TokenStore.token(context)!!
        val started = Instant.ofEpochMilli(row.startedAtUtcMs).toString()
        // Repeats the worker's calls by hand: the session, then the segment, then the upload and
        // its first chunk.
        UploadApi.ensureSession(baseUrl, token, SessionPayload(row.sessionId, "", row.mode, started, null, row.timezoneId))
        UploadApi.registerSegment(
            baseUrl, token, row.sessionId,
            SegmentPayload(row.segmentId, row.sequenceNo, row.filename, started, started, 0, file.length(), row.sha256!!, row.codec, 16_000, 1),
        )
        val first = UploadApi.createOrResumeUpload(baseUrl, token, row.segmentId, file.length(), row.sha256!!, UploadPolicy.CHUNK_SIZE)
        val chunk = file.readBytes().copyOf(UploadPolicy.CHUNK_SIZE)
        UploadApi.putChunk(baseUrl, token, first.uploadId, 0, chunk.size.toLong(), file.length(), chunk)

        // A manual retry runs even though auto upload is off.
        RecordingController.manualRetryUploads(context)
        waitUntil { RecordingController.uploadSummaryState.value.verified == 1 }
        val uploads = server.state.table(StandInState.UPLOADS).values.filter { it.getString("segmentId") == row.segmentId }
        // Only one upload exists for the segment, so the app continued the existing one instead of
        // creating another.
        assertEquals(listOf(first.uploadId), uploads.map { it.getString("uploadId") })
        assertArrayEquals(file.readBytes(), server.state.audioOf(row.segmentId))
    }

    @Test
    fun rejectedChunkWaitsForBackoffThenGivesUp() {
        pair()
        // Every chunk PUT is answered with 422 UPLOAD_HASH_MISMATCH.
        server.route("PUT", "/uploads/{uploadId}/chunks") { fail(422, "UPLOAD_HASH_MISMATCH", "chunk damaged on the way") }
        val before = System.currentTimeMillis()
        seal("s3", seconds = 2)

        val job = waitFor { jobOf("RETRY_WAIT") }
        assertEquals(1, job.attemptCount)
        assertEquals("UPLOAD_HASH_MISMATCH", job.lastErrorCode)
        // Attempt 1 waits 10 s, give or take the 2 s jitter.
        assertTrue(job.nextAttemptAtUtcMs!! - before in 8_000..12_000L + (System.currentTimeMillis() - before))
        val next = waitFor {
            WorkManager.getInstance(context).getWorkInfosForUniqueWork(UploadScheduler.NOW_WORK).get()
                .singleOrNull { it.state == WorkInfo.State.ENQUEUED }
        }
        // The delayed run is enqueued with a delay between 7 s and 12 s.
        assertTrue(next.initialDelayMillis in 7_000..12_000L)

        // The last allowed attempt ends in manual action.
        runBlocking {
            // Setting the attempt count to MAX_ATTEMPTS - 1 makes the next failure the last
            // allowed attempt.
            repository().markUploadProgress(job.id, "RETRY_WAIT", 422, "UPLOAD_HASH_MISMATCH", null, 0, UploadPolicy.MAX_ATTEMPTS - 1, null, 0)
        }
        // replace = true swaps out the delayed run for one that starts at once.
        UploadScheduler.scheduleNow(context, 0, replace = true)
        val failed = waitFor { jobOf("FAILED_MANUAL_ACTION") }
        assertEquals(UploadPolicy.MAX_ATTEMPTS, failed.attemptCount)
    }

    /**
     * Each call builds a repository over the shared database instance and recordings directory.
     */
    private fun repository() =
        RecordingRepository(context, IxraTorDatabase.get(context), LocalRecordingStore.recordingsDirectory(context))

    /**
     * Returns null unless exactly one job is in that state, so waitFor keeps polling.
     */
    private fun jobOf(state: String) =
        runBlocking { IxraTorDatabase.get(context).uploadJobDao().byStates(listOf(state), 10) }.singleOrNull()

    /** Pairs, then lets the upload runs that pairing starts finish, so a later one is not merged into them. */
    private fun pair() {
        assertTrue(await { RecordingController.pairWithCode(context, code) }.isSuccess)
        val work = WorkManager.getInstance(context)
        waitUntil { work.getWorkInfosForUniqueWork(UploadScheduler.NOW_WORK).get().all { it.state.isFinished } }
    }

    /** A segment of a tone written as the recorder writes it, sealed as the recording service seals it. */
    private fun seal(sessionId: String, seconds: Int): File {
        // Sample rate 16,000, Silero VAD, and a fixed start time in epoch milliseconds.
        val writer = WavSegmentWriter(LocalRecordingStore.recordingsDirectory(context), 16_000, VadKind.SILERO, 1_700_000_000_000L)
        // Fifty frames per second, each 320 samples long (20 ms at 16 kHz). The sine's index runs
        // through i * 320 + n, so the tone has no jump between frames.
        repeat(seconds * 50) { i ->
            val samples = ShortArray(320) { n -> (8_000 * sin((i * 320 + n) * 0.05)).toInt().toShort() }
            writer.writeFrame(PcmFrame(i.toLong(), i * 20L, 16_000, samples))
        }
        // The end time is the start plus the length in seconds. finalizeSegment returns a nullable
        // item, and copy sets the session id.
        val item = writer.finalizeSegment(1_700_000_000_000L + seconds * 1_000L)!!.copy(sessionId = sessionId)
        // Hands the item to the service's sealing path, which records the row and starts the
        // upload as in the app.
        MicrophoneForegroundService.onSegmentSealed(context, item)
        return File(item.absolutePath)
    }

    private fun <T> await(block: suspend () -> T): T {
        // Dispatchers.Unconfined runs the block on this thread until it first suspends. The rest
        // only proceeds while waitUntil pumps the looper.
        val result = CoroutineScope(Dispatchers.Unconfined).async { block() }
        waitUntil { result.isCompleted }
        // Once the block has completed, await returns its value at once or rethrows its exception.
        return runBlocking { result.await() }
    }

    private fun <T : Any> waitFor(value: () -> T?): T {
        var found: T? = null
        // Keeps the first non-null value, because calling value again could return something else.
        waitUntil { value()?.also { found = it } != null }
        return found!!
    }

    /** Runs the main looper and reports a validated network (WorkManager waits for one) until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Each wait gives up after 30 s with "timed out".
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Tells every registered callback that network 1 has internet and is validated.
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps) }
            // idleFor advances the main looper's clock, so delayed messages due within 50 ms run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The sleep gives the worker thread and the server time to make progress between
            // looper turns.
            Thread.sleep(20)
        }
    }
}
