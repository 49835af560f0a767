/*
 * Runs MicrophoneForegroundService under Robolectric with ShadowAudioRecord fed by PacedSource,
 * and checks RecordingController's status, capture metrics and saved recordings. Events go through
 * RecordingController.dispatch and MicrophoneForegroundService.run. startService builds the
 * service from the intent Robolectric recorded, and stop requests a stop, checks it and destroys
 * the controller by hand. The tests cover a speech segment becoming a WAV with its database rows
 * and scheduled upload, pause and resume with manual recording, the sleep window and yielding to
 * another app's recorder. TestSpeech and PacedSource supply the audio for this and the other
 * tests.
 */
package com.ixrator.card

import android.Manifest
import android.app.Application
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.closeDatabase
import com.ixrator.card.upload.UploadScheduler
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var service: ServiceController<MicrophoneForegroundService>? = null

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Shared controller state is reset before each test, and the sleep schedule is turned off
        // so it cannot put the service to sleep.
        RecordingController.resetToSafeStoppedState()
        RecordingController.refreshRecordings(app)
        RecordingController.setConfirmationRequiredMillis(200)
        RecordingController.setSleepSchedule(app, SleepSchedule(enabled = false))
        // WorkManager.initialize throws if it has already been initialized in this process, so
        // failures are ignored. A single-thread executor runs the work.
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
    }

    @After
    fun tearDown() {
        // The service is destroyed before the source is cleared and the database is closed, so
        // capture stops reading first. The idle lets posted main-thread work finish.
        service?.destroy()
        ShadowAudioRecord.clearSource()
        idle()
        closeDatabase(IxraTorDatabase.get(app))
    }

    @Test
    fun speechInSilenceBecomesOneWavSegment() {
        // 0.5 s of silence, then the speech, then 0.3 s of silence.
        val source = PacedSource(silence(500) + TestSpeech.samples + silence(300))
        ShadowAudioRecord.setSource(source)
        startService()
        assertEquals(RecordingStatus.LISTENING, RecordingController.snapshot().status)
        waitUntil { source.done }
        stop()
        waitUntil { RecordingController.recordingsState.value.isNotEmpty() }

        val item = RecordingController.recordingsState.value.single()
        val wav = File(item.absolutePath)
        // Reads the canonical 44-byte WAV header.
        val header = ByteArray(44).also { RandomAccessFile(wav, "r").use { f -> f.readFully(it) } }
        assertEquals("RIFF", String(header, 0, 4)); assertEquals("WAVE", String(header, 8, 4))
        // In the WAV header the little-endian sample rate sits at offset 24 and the data length at
        // offset 40. The data length must equal the file length minus the 44 header bytes.
        assertEquals(16_000, le32(header, 24)); assertEquals(wav.length() - 44, le32(header, 40).toLong())
        assertTrue("${item.durationMillis}", item.durationMillis >= 3_000L)
        // Its row and upload job, and the upload is scheduled.
        val db = IxraTorDatabase.get(app)
        // One upload job means the segment row was stored. The segment's session must be in AUTO
        // mode and the NOW_WORK unique work must be enqueued.
        waitUntil { runBlocking { db.uploadJobDao().countAll() } == 1 }
        val segment = runBlocking { db.audioSegmentDao().all() }.single()
        assertEquals(item.fileName, segment.relativePath)
        assertEquals("AUTO", runBlocking { db.recordingSessionDao().get(segment.recordingSessionId) }!!.mode)
        waitUntil { WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploadScheduler.NOW_WORK).get().isNotEmpty() }
    }

    @Test
    fun pauseResumeManualRecordingAndStop() {
        // An empty source reports done at once and then returns zeros forever, so the service
        // hears only silence.
        ShadowAudioRecord.setSource(PacedSource(ShortArray(0)))
        startService()
        send(RecordingEvent.PauseRequested)
        assertEquals(RecordingStatus.PAUSED, RecordingController.snapshot().status)
        // Capture notices the pause on its own thread, so its metrics report "paused" a little
        // later.
        waitUntil { RecordingController.captureMetricsState.value.lastVadReason == "paused" }
        send(RecordingEvent.ResumeRequested)
        assertEquals(RecordingStatus.LISTENING, RecordingController.snapshot().status)

        // Manual recording keeps silence too, as one segment of its own.
        MicrophoneForegroundService.startManualRecording()
        waitUntil { RecordingController.snapshot().isManualRecording }
        Thread.sleep(600)
        MicrophoneForegroundService.stopManualRecording()
        waitUntil { !RecordingController.snapshot().isManualRecording && RecordingController.recordingsState.value.isNotEmpty() }
        val db = IxraTorDatabase.get(app)
        waitUntil { runBlocking { db.recordingSessionDao().all() }.any { it.mode == "MANUAL" } }

        stop()
        assertEquals(RecordingStatus.STOPPED, RecordingController.snapshot().status)
        // Only the manual segment exists, so the silence produced no automatic recording.
        assertEquals(1, RecordingController.recordingsState.value.size)
    }

    private fun startService() {
        send(RecordingEvent.StartRequested)
        val intent = shadowOf(app).nextStartedService
        // Robolectric only records the started intent, so the service is built from it and given
        // one onStartCommand.
        service = Robolectric.buildService(MicrophoneForegroundService::class.java, intent).create().startCommand(0, 1)
        idle()
    }

    @Test
    fun sleepWindowReleasesTheMicrophoneAndListeningComesBackAfterIt() {
        ShadowAudioRecord.setSource(PacedSource(ShortArray(0)))
        // Builds a window from one minute before now, (now + 1439) % 1440, to 60 minutes ahead,
        // modulo the 1,440 minutes of a day, so now falls inside it even across midnight.
        val now = SleepPolicy.minutesOf(LocalTime.now())
        RecordingController.setSleepSchedule(app, SleepSchedule(true, (now + 1439) % 1440, (now + 60) % 1440))
        startService()
        assertEquals(RecordingStatus.SLEEPING, RecordingController.snapshot().status)
        waitUntil { !RecordingController.captureMetricsState.value.isCaptureRunning }

        RecordingController.setSleepSchedule(app, SleepSchedule(enabled = false))
        // With the schedule off, advancing the main looper's clock 31 seconds runs delayed work
        // due in that span, after which the service must be listening and capturing again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(RecordingStatus.LISTENING, RecordingController.snapshot().status)
        waitUntil { RecordingController.captureMetricsState.value.isCaptureRunning }
    }

    @Test
    fun foreignRecorderMakesItYieldAndThenRecover() {
        ShadowAudioRecord.setSource(PacedSource(ShortArray(0)))
        startService()
        // The sleep lets the 1.6 s start-up grace pass, so the foreign recording below is not
        // ignored.
        Thread.sleep(1_600) // the monitor's start-up grace
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // Reports another app recording from the MIC source, so the service must drop to
        // AWAITING_MIC_RECOVERY and stop capture.
        audio.setActiveRecordingConfigurations(listOf(audio.createActiveRecordingConfiguration(42, MediaRecorder.AudioSource.MIC, "other.app")), true)
        waitUntil { RecordingController.snapshot().status == RecordingStatus.AWAITING_MIC_RECOVERY }
        waitUntil { !RecordingController.captureMetricsState.value.isCaptureRunning }

        audio.setActiveRecordingConfigurations(emptyList(), true)
        // Clearing the configurations and advancing the looper 3 s must bring listening and
        // capture back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(RecordingStatus.LISTENING, RecordingController.snapshot().status)
        waitUntil { RecordingController.captureMetricsState.value.isCaptureRunning }
    }

    private fun send(event: RecordingEvent) = MicrophoneForegroundService.run(app, RecordingController.dispatch(event))

    /**
     * The service must have asked to stop. The controller is then destroyed and cleared so
     * tearDown does not destroy it twice.
     */
    private fun stop() {
        send(RecordingEvent.StopRequested)
        assertTrue(shadowOf(app).nextStoppedService != null)
        service?.destroy(); service = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls on the monotonic clock every 20 ms with main-looper idles, and fails after timeoutMs.
     * A final idle flushes work posted while the condition became true.
     */
    private fun waitUntil(timeoutMs: Long = 30_000, cond: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out" }
            idle(); Thread.sleep(20)
        }
        idle()
    }

    /**
     * Little-endian 32-bit read. For example, bytes 80 3E 00 00 give 0x3E80 = 16,000.
     */
    private fun le32(b: ByteArray, at: Int) = (0..3).sumOf { (b[at + it].toInt() and 0xFF) shl (8 * it) }
}

/**
 * 16 samples per millisecond at 16 kHz, so 500 ms gives 8,000 samples.
 */
private fun silence(ms: Int) = ShortArray(ms * 16)

/** Plays the given samples in real time, then silence. */
class PacedSource(private val samples: ShortArray) : ShadowAudioRecord.AudioRecordSource {
    // Only ever grows, so reads past the end of samples yield zeros.
    private var pos = 0
    @Volatile var done = false

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        // Sleeps one millisecond per 16 requested samples, so reading paces itself like a live 16
        // kHz microphone. For example, 320 samples wait 20 ms.
        Thread.sleep(sizeInShorts / 16L)
        for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (pos + i < samples.size) samples[pos + i] else 0
        pos += sizeInShorts
        // Set from the capture thread and read by test threads, hence @Volatile.
        if (pos >= samples.size) done = true
        return sizeInShorts
    }
}

/** Chinese speech made by espeak-ng, as 16 kHz mono 16-bit samples. */
object TestSpeech {
    /**
     * Built once per test process, and the raw file is cached in the temp directory, so espeak-ng
     * and sox run only when it is absent. Both tools must be on the PATH, and a failing one stops
     * the test with its name.
     */
    val samples: ShortArray by lazy {
        val dir = File(System.getProperty("java.io.tmpdir"), "ixrator-speech").apply { mkdirs() }
        val wav = File(dir, "say.wav"); val raw = File(dir, "say.raw")
        if (!raw.exists()) {
            run("espeak-ng", "-v", "zh", "-w", wav.path, "你好，今天下午三点开会")
            run("sox", wav.path, "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-t", "raw", raw.path)
        }
        val bytes = raw.readBytes()
        // Joins each byte pair little-endian into a signed 16-bit sample, matching sox's
        // signed-integer raw output. A trailing odd byte is dropped.
        ShortArray(bytes.size / 2) { ((bytes[2 * it].toInt() and 0xFF) or (bytes[2 * it + 1].toInt() shl 8)).toShort() }
    }

    /**
     * Inherits the test's console so tool output shows, and checks for exit code 0.
     */
    private fun run(vararg cmd: String) = check(ProcessBuilder(*cmd).inheritIO().start().waitFor() == 0) { cmd.first() }
}
