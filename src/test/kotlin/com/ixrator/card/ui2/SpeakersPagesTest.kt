package com.ixrator.card.ui2

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.RecordingRepository
import com.ixrator.card.db.closeDatabase
import com.ixrator.card.db.sealedMeta
import com.ixrator.card.MainActivity
import com.ixrator.card.ComposeHostRule
import com.ixrator.card.stubs.SPEAKER_PROFILES
import com.ixrator.card.stubs.StandInServer
import com.ixrator.card.transcript.SpeakerProfileDto
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.upload.SegmentPayload
import com.ixrator.card.upload.SessionPayload
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadApi
import com.ixrator.card.upload.UploadConfig
import com.ixrator.card.voice.SegmentVoiceAnalysis
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Speakers from two espeak-ng voices, through the app's own voice analysis (VAD intervals and
 * voiceprints per segment), the upload calls and the stand-in's clustering, seen on the ui2 pages.
 */
@RunWith(RobolectricTestRunner::class)
class SpeakersPagesTest {
    private val host = ComposeHostRule()
    private val compose = createEmptyComposeRule(host.effects)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private lateinit var context: Context
    private lateinit var server: StandInServer
    private lateinit var token: String
    private lateinit var db: IxraTorDatabase
    private lateinit var dir: File
    /**
     * The content the activity shows; null until the first show creates the activity.
     */
    private var page: MutableState<@Composable () -> Unit>? = null

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        server = StandInServer("123456").start()
        UploadConfig.setBaseUrl(context, server.baseUrl)
        token = UploadApi.pair(server.baseUrl, "123456", "dev-1", "phone", "test")
        TokenStore.save(context, token, "dev-1", "phone")
        db = IxraTorDatabase.get(context)
        dir = File(context.filesDir, "recordings").apply { mkdirs() }
        with(TranscriptController) {
            // The controller's speaker and detail states outlive a test, so they are cleared.
            speakersState.value = null; suggestionsState.value = null; profileDetailState.value = null; detailState.value = null
        }
    }

    @After
    fun tearDown() {
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
        closeDatabase(db)
    }

    @Test
    fun twoVoicesInOneRecordingGiveTwoSpeakers() = runBlocking<Unit> {
        // Four turns alternating between the two voices.
        record("s1", MAN, WHISPER, MAN, WHISPER)
        val profiles = speakers()
        // Labels are sorted so the check does not depend on the list's order.
        assertEquals(listOf("发言人 1", "发言人 2"), profiles.map { it.displayLabel }.sorted())
        // Each profile counts two sentences.
        assertEquals(listOf(2, 2), profiles.map { it.speakerCount })

        show { SpeakersListPage(onBack = {}, onOpenProfile = {}) }
        waitForText("未知人物档案 · 共 2 个")
        // The session's detail page names each sentence's speaker.
        show { DetailPage("s1", null, onBack = {}, onOpenSpeaker = {}) }
        // Four turns give four sentences.
        compose.waitUntil(30_000) { TranscriptController.detailState.value?.sentences?.size == 4 }
        compose.waitForIdle()
        // Each name is scrolled to before it is looked for.
        listOf("发言人 1", "发言人 2").forEach { name ->
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
            compose.onAllNodesWithText(name).onFirst().assertExists()
        }

        // The first voice speaks the first and the third sentence.
        val first = profiles.single { it.displayLabel == "发言人 1" }
        showDetail(first.profileId)
        // Sentences are numbered from 0, so turns one and three are 0 and 2.
        assertEquals(listOf(0, 2), TranscriptController.profileDetailState.value!!.utterances.map { it.sequenceNo })
        compose.onNodeWithText("未知人物 · 共 2 句 · 1 段").assertExists()
    }

    @Test
    fun renameShowsTheNameThenLockAndMerge() = runBlocking<Unit> {
        record("s1", MAN, WHISPER, MAN)
        // Sorted by label, one is the first voice with two sentences and two is the second voice
        // with one.
        val (one, two) = speakers().sortedBy { it.displayLabel }
        showDetail(one.profileId)
        manage()
        // Replaces the text in the dialog's name field.
        compose.onNode(hasSetTextAction()).performTextReplacement("老王")
        compose.onNodeWithText("保存名字").performClick()
        // The dialog closes once the saved name is in the speakers list.
        waitForGone("保存名字")
        // The detail shows the name from its next fetch on.
        refreshDetail(one.profileId)
        compose.onNodeWithText("已知人物 · 共 2 句 · 1 段").assertExists()
        compose.onNodeWithText("老王").assertExists()

        // A locked profile shows locked, and its dialog offers no renaming.
        assertTrue(TranscriptController.lockSpeaker(context, one.profileId, true))
        refreshDetail(one.profileId)
        compose.onNodeWithText("已知人物 · 共 2 句 · 1 段 · 已锁定").assertExists()
        manage()
        compose.onNodeWithText("已锁定：后台处理不会覆盖这个人物。").assertExists()
        compose.onAllNodesWithText("????").onLast().performClick()

        // Merging the other profile into the locked one leaves one with all three sentences.
        showDetail(two.profileId)
        manage()
        // Scrolled in the unmerged tree: the dialog's card merges its scroll into its own bounds,
        // which reach under the close button.
        compose.onAllNodesWithText("??????????", useUnmergedTree = true).onLast().performScrollTo()
        // Of the nodes with that label, the last clickable one is clicked; the locked profile is
        // then picked by its name.
        compose.onAllNodes(hasText("??????????") and hasClickAction()).onLast().performClick()
        compose.onNodeWithText("老王", useUnmergedTree = true).performScrollTo()
        compose.onNodeWithText("老王").performClick()
        // The merge is done once the list holds a single profile.
        compose.waitUntil(30_000) { TranscriptController.speakersState.value?.profiles?.size == 1 }
        val left = speakers().single()
        // The merged profile keeps the name and holds all three sentences: two from one and one
        // from two.
        assertEquals("老王" to 3, left.displayLabel to left.speakerCount)
    }

    @Test
    fun suggestionForTheSameVoiceInTwoSessionsIsAppliedAndTheProfilesMerge() = runBlocking<Unit> {
        // The first voice is in both sessions, the second only in s1; record starts s2 an hour
        // after s1.
        record("s1", MAN, WHISPER)
        record("s2", MAN)
        show { SpeakersListPage(onBack = {}, onOpenProfile = {}) }
        // The suggestion's confirm button appears once suggestions are loaded.
        waitForText("确认")
        val suggestion = TranscriptController.suggestionsState.value!!.suggestions.single()
        // Only the first voice is in both sessions.
        assertEquals(setOf("s1", "s2"), setOf(suggestion.profileA, suggestion.profileB).map { sessionOf(it) }.toSet())
        compose.onNodeWithText("确认").performClick()
        waitForGone("确认")
        val merged = speakers().single { it.sessionCount == 2 }
        // The merged profile keeps profileA's id and has the voice's two sentences, one per
        // session.
        assertEquals(suggestion.profileA.profileId to 2, merged.profileId to merged.speakerCount)
    }

    @Test
    fun aSentenceAssignedToAnotherSpeakerMoves() = runBlocking<Unit> {
        record("s1", MAN, WHISPER, MAN)
        val (one, two) = speakers().sortedBy { it.displayLabel }
        TranscriptController.openSession(context, "s1")
        val whispered = TranscriptController.detailState.value!!.sentences.single { it.sequenceNo == 1 }
        // The whispered turn, sentence 1, starts in the second profile.
        assertEquals(two.profileId, whispered.speakerProfileId)

        assertTrue(TranscriptController.assignUtterance(context, whispered.utteranceId, one.profileId))
        // The open session detail is fetched again and the sentence carries its new speaker.
        assertEquals("发言人 1", TranscriptController.detailState.value!!.sentences.single { it.sequenceNo == 1 }.speakerDisplayName)
        TranscriptController.openProfileDetail(context, one.profileId)
        // After the move, the first profile holds all three sentences and the second none.
        assertEquals(listOf(0, 1, 2), TranscriptController.profileDetailState.value!!.utterances.map { it.sequenceNo })
        assertEquals(0, speakers().single { it.profileId == two.profileId }.speakerCount)
    }

    @Test
    fun aSpeakerIsLockedFromItsDialogInTheAppAndUnlocked() = runBlocking<Unit> {
        record("s1", MAN)
        val profile = speakers().single()
        // The server's stored profile, which it changes in place; the waits below poll its status.
        val stored = server.state.table(SPEAKER_PROFILES).getValue(profile.profileId)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Reaches the speaker profile list through the app's own navigation.
            compose.onNodeWithText("更多").performClick()
            compose.onNodeWithText("发言人档案").performClick()
            waitForText(profile.displayLabel)
            compose.onNodeWithText(profile.displayLabel).performClick()
            waitForText("未知人物 · 共 1 句 · 1 段")
            manage()
            compose.onNodeWithText("锁定").performClick()
            // Waits on the server's stored status rather than on the UI.
            compose.waitUntil(30_000) { stored.optString("status") == "LOCKED" }
            // The dialog closes once the lock is saved.
            waitForGone("锁定")

            // The page's refresh fetches the locked profile; its dialog now offers unlocking.
            compose.onAllNodesWithText("????")[0].performClick()
            waitForText("未知人物 · 共 1 句 · 1 段 · 已锁定")
            manage()
            compose.onNodeWithText("解锁").performClick()
            compose.waitUntil(30_000) { stored.optString("status") == "ACTIVE" }
        }
    }

    /**
     * refreshSpeakers fills speakersState, which is then read.
     */
    private suspend fun speakers(): List<SpeakerProfileDto> {
        TranscriptController.refreshSpeakers(context)
        return TranscriptController.speakersState.value!!.profiles
    }

    private fun sessionOf(profile: SpeakerProfileDto): String = runBlocking {
        TranscriptController.openProfileDetail(context, profile.profileId)
        // single fails unless all of the profile's sentences come from one session.
        TranscriptController.profileDetailState.value!!.utterances.map { it.sessionId }.distinct().single()
    }

    /** Shows [content] in the test's one activity, in place of the page shown before. */
    private fun show(content: @Composable () -> Unit) {
        // The first call builds the activity, whose content reads the state; later calls only
        // assign a new page, which is then recomposed in place.
        if (page == null) {
            page = mutableStateOf(content)
            Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { page!!.value() }
        } else {
            page!!.value = content
        }
        compose.waitForIdle()
    }

    private fun waitForText(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForGone(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun manage() = compose.onAllNodesWithText("????")[1].performClick()

    private fun showDetail(profileId: String) {
        show { SpeakerDetailPage(profileId, onBack = {}, onOpenTranscript = { _, _ -> }) }
        // Waits until the controller holds this profile's detail, then until the UI settles.
        compose.waitUntil(30_000) { TranscriptController.profileDetailState.value?.profile?.profileId == profileId }
        compose.waitForIdle()
    }

    private fun refreshDetail(profileId: String) {
        // Fetches the detail again so the page shows what was saved since it opened.
        runBlocking { TranscriptController.openProfileDetail(context, profileId) }
        compose.waitForIdle()
    }

    /** One segment of [voices] taking turns, analysed on the phone, uploaded as the upload worker does, then transcribed. */
    private fun record(sessionId: String, vararg voices: String) = runBlocking {
        // 600 ms of silence first, then each voice's speech followed by 1200 ms of silence. For
        // MAN, WHISPER this gives silence, man, silence, whisper, silence.
        val pcm = voices.fold(silence(600)) { acc, v -> acc + speech(v) + silence(1200) }
        // Writes the samples as a 16 kHz WAV named after the session and index 0 in the recordings
        // folder.
        val meta = sealedMeta(dir, sessionId, 0, pcm)
        val repo = RecordingRepository(context, db, dir)
        val segmentId = repo.recordFinalizedSegment(meta)
        // Computes the segment's VAD intervals and speaker embeddings and stores them, to be read
        // back for the upload below.
        SegmentVoiceAnalysis.run(context, db, dir, segmentId, meta)
        val bytes = File(dir, meta.relativePath).readBytes()
        val sha = UploadApi.sha256Hex(bytes)
        // s2 starts an hour after s1.
        val start = Instant.parse("2026-12-16T08:00:00Z").plusSeconds(if (sessionId == "s1") 0 else 3600)
        UploadApi.ensureSession(server.baseUrl, token, SessionPayload(sessionId, "dev-1", "AUTO", start.toString(), null, "UTC"))
        // pcm.size / 16 is the length in ms at 16 samples per ms; the VAD and embedding lists go
        // as JSON arrays, or as null when the analysis stored none.
        UploadApi.registerSegment(
            server.baseUrl, token, sessionId,
            SegmentPayload(
                segmentId, 0, meta.relativePath, start.toString(), start.plusMillis(pcm.size / 16L).toString(),
                pcm.size / 16L, bytes.size.toLong(), sha, "PCM_16", 16000, 1,
                repo.vadIntervalsFor(segmentId)?.let { JSONArray(it) }, repo.speakerEmbeddingsFor(segmentId)?.let { JSONArray(it) },
            ),
        )
        // The whole file goes up in one chunk.
        val up = UploadApi.createOrResumeUpload(server.baseUrl, token, segmentId, bytes.size.toLong(), sha, bytes.size)
        UploadApi.putChunk(server.baseUrl, token, up.uploadId, 0, bytes.size.toLong(), bytes.size.toLong(), bytes)
        UploadApi.completeUpload(server.baseUrl, token, up.uploadId)
        assertTrue(TranscriptController.runTranscriptionNow(context))
    }

    /**
     * 16 samples per ms at 16 kHz.
     */
    private fun silence(ms: Int) = ShortArray(16 * ms)

    /**
     * Synthesized once per voice and reused by later tests in the same process.
     */
    private fun speech(voice: String): ShortArray = SPEECH.getOrPut(voice) {
        val wav = File.createTempFile("tts", ".wav")
        val raw = File.createTempFile("tts", ".raw")
        // espeak-ng writes the phrase as a WAV. sox turns it into headerless 16 kHz mono 16-bit
        // signed little-endian samples, normalised to a -3 dB peak.
        run("espeak-ng", "-v", voice, "-w", wav.path, "please remember to send the report before the meeting")
        run("sox", wav.path, "-t", "raw", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", raw.path, "norm", "-3")
        // The raw bytes are read as little-endian shorts, matching sox's -L.
        val buffer = ByteBuffer.wrap(raw.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Copies the samples out, then deletes both temporary files.
        ShortArray(buffer.remaining()).also { buffer.get(it); wav.delete(); raw.delete() }
    }

    private fun run(vararg command: String) {
        // Error output is merged in and read to the end before waitFor. A full pipe then cannot
        // stall the tool, and a failure message includes what it printed.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // A non-zero exit fails the test with the tool's name and its output.
        check(process.waitFor() == 0) { "${command[0]} failed: $output" }
    }

    companion object {
        // Two voices far apart for the app's voiceprints: a low male voice and a whisper.
        const val MAN = "en+m7"
        const val WHISPER = "en+whisper"
        /**
         * A HashMap in the companion, so the cache lasts while the class is loaded and is shared
         * by all its tests.
         */
        private val SPEECH = HashMap<String, ShortArray>()
    }
}
