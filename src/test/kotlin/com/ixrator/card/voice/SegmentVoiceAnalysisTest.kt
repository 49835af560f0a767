package com.ixrator.card.voice

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.ixrator.card.db.FinalizedSegmentMeta
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.RecordingRepository
import com.ixrator.card.db.closeDatabase
import com.ixrator.card.db.sealedMeta
import com.ixrator.card.ui4.runSpeakerSelfCheck
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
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

@RunWith(RobolectricTestRunner::class)
class SegmentVoiceAnalysisTest {
    private lateinit var context: Context
    private lateinit var dir: File
    private lateinit var db: IxraTorDatabase
    private lateinit var repo: RecordingRepository

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        dir = File(context.filesDir, "recordings").apply { mkdirs() }
        db = IxraTorDatabase.get(context)
        repo = RecordingRepository(context, db, dir)
    }

    @After
    fun tearDown() = closeDatabase(db)

    @Test
    fun twoVoicesGiveTwoIntervalsWithOneEmbeddingEach() = runBlocking {
        val pcm = silence(500) + speak("en-us+m3", "the weather is fine today") + silence(1500) +
            speak("en-us+f4", "please send me the report") + silence(500)
        val meta = sealedMeta(dir, "v1", 0, pcm)
        val segmentId = seal(meta)

        val intervals = JSONArray(repo.vadIntervalsFor(segmentId)!!)
        assertEquals(2, intervals.length())
        val gap = intervals.getJSONObject(1).getLong("startMs") - intervals.getJSONObject(0).getLong("endMs")
        assertTrue("gap $gap", gap > 0)
        val embeddings = JSONArray(repo.speakerEmbeddingsFor(segmentId)!!)
        assertEquals(2, embeddings.length())
        val (a, b) = (0..1).map { i -> embeddings.getJSONObject(i).getJSONArray("vector").let { v -> DoubleArray(v.length()) { v.getDouble(it) } } }
        assertEquals(SpeakerEmbeddingConfig.EMBEDDING_DIM, a.size)
        assertEquals(1.0, sqrt(a.sumOf { it * it }), 1e-3)
        assertEquals(intervals.getJSONObject(1).getLong("startMs"), embeddings.getJSONObject(1).getLong("startMs"))
        // Two voices give two different voiceprints.
        assertTrue(a.indices.sumOf { a[it] * b[it] } < 0.999)
    }

    @Test
    fun segmentWithNoSpeechGetsNone() = runBlocking {
        val meta = sealedMeta(dir, "v2", 0, silence(3000))
        val segmentId = seal(meta)
        assertEquals("[]", repo.vadIntervalsFor(segmentId))
        assertNull(repo.speakerEmbeddingsFor(segmentId))
    }

    @Test
    fun selfCheckWritesItsReport() = runBlocking {
        val result = mutableStateOf<String?>(null)
        val running = mutableStateOf(true)
        runSpeakerSelfCheck(context, result, running)
        assertFalse(running.value)
        val report = JSONObject(File(context.cacheDir, SpeakerSelfCheck.REPORT_FILE).readText())
        assertEquals(192, report.getInt("dim"))
        assertEquals(400, report.getInt("frames"))
        assertEquals(1.0, report.getDouble("norm"), 1e-3)
        assertEquals("dim=192 frames=400 norm=1.000000", result.value)
    }

    /** As the recording service seals a segment: its analysis, then its row and upload job. */
    private suspend fun seal(meta: FinalizedSegmentMeta): String {
        SegmentVoiceAnalysis.run(context, db, dir, "seg-${meta.sessionId}", meta)
        return repo.recordFinalizedSegment(meta, "seg-${meta.sessionId}")
    }

    private fun silence(ms: Int) = ShortArray(16 * ms)

    /** 16 kHz mono speech of [text] in an espeak-ng [voice]. */
    private fun speak(voice: String, text: String): ShortArray {
        val wav = File.createTempFile("tts", ".wav")
        val raw = File.createTempFile("tts", ".raw")
        run("espeak-ng", "-v", voice, "-w", wav.path, text)
        run("sox", wav.path, "-t", "raw", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", raw.path)
        val buffer = ByteBuffer.wrap(raw.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(buffer.remaining()).also { buffer.get(it); wav.delete(); raw.delete() }
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command[0]} failed: $output" }
    }
}
