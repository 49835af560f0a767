package com.ixrator.card.transcript

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixrator.card.MainActivity
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.closeDatabase
import com.ixrator.card.ComposeHostRule
import com.ixrator.card.stubs.StandInServer
import com.ixrator.card.stubs.TRANSCRIPTION_TASKS
import com.ixrator.card.ui2.DetailPage
import com.ixrator.card.upload.SegmentPayload
import com.ixrator.card.upload.SessionPayload
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadApi
import com.ixrator.card.upload.UploadConfig
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TranscriptFlowTest {
    private val host = ComposeHostRule()
    private val compose = createEmptyComposeRule(host.effects)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private lateinit var context: Context
    private lateinit var server: StandInServer
    private lateinit var token: String

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        server = StandInServer("123456").start()
        UploadConfig.setBaseUrl(context, server.baseUrl)
        token = UploadApi.pair(server.baseUrl, "123456", "dev-1", "phone", "test")
        TokenStore.save(context, token, "dev-1", "phone")
        with(TranscriptController) {
            sessionsState.value = null; detailState.value = null; historyState.value = null
            searchState.value = null; transcriptionIntervalState.value = null
        }
    }

    @After
    fun tearDown() {
        // The player controller is shared across tests, so playback is stopped before the looper
        // is drained and the server goes away.
        TranscriptPlayerController.stop()
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
        closeDatabase(IxraTorDatabase.get(context))
    }

    /** Sends one segment the way the upload worker does: session, segment with its VAD intervals, chunk, complete. */
    private fun upload(sessionId: String, seq: Int, intervals: List<Pair<Long, Long>>?) {
        // A fixed, repeatable byte pattern, so each run uploads the same content and hash.
        val bytes = ByteArray(4000) { (it % 251).toByte() }
        val sha = UploadApi.sha256Hex(bytes)
        // The session has no end time and uses UTC.
        UploadApi.ensureSession(server.baseUrl, token, SessionPayload(sessionId, "dev-1", "AUTO", "2026-12-16T08:00:00Z", null, "UTC"))
        val vad = intervals?.let { list -> JSONArray().also { a -> list.forEach { (s, e) -> a.put(JSONObject().put("startMs", s).put("endMs", e)) } } }
        // The segment id joins the session id and the sequence number with a dash, and the upload
        // is created for that same id.
        UploadApi.registerSegment(
            server.baseUrl, token, sessionId,
            SegmentPayload("$sessionId-$seq", seq, "$seq.wav", "2026-12-16T08:00:00Z", "2026-12-16T08:00:05Z", 5000, bytes.size.toLong(), sha, "PCM_16", 16000, 1, vad),
        )
        val up = UploadApi.createOrResumeUpload(server.baseUrl, token, "$sessionId-$seq", bytes.size.toLong(), sha, 65536)
        // One chunk from offset 0 covers all 4000 bytes, so completeUpload follows directly.
        UploadApi.putChunk(server.baseUrl, token, up.uploadId, 0, bytes.size.toLong(), bytes.size.toLong(), bytes)
        UploadApi.completeUpload(server.baseUrl, token, up.uploadId)
    }

    private fun transcribed(sessionId: String) = runBlocking {
        // Two speech intervals become two sentences, starting at 200 and 2000 ms.
        upload(sessionId, 0, listOf(200L to 1500L, 2000L to 3800L))
        assertTrue(TranscriptController.runTranscriptionNow(context))
    }

    private fun showDetail(sessionId: String): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { DetailPage(sessionId, null, onBack = {}, onOpenSpeaker = {}) }
        // Waits for the controller to hold sentences, then for the UI to settle on them.
        compose.waitUntil(30_000) { TranscriptController.detailState.value?.sentences?.isNotEmpty() == true }
        compose.waitForIdle()
        return activity
    }

    private fun showRow(text: String): SemanticsNodeInteraction {
        // Rows of a long list may not be composed until scrolled to, so the scrollable node is
        // scrolled to the row first.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    @Test
    fun searchOnTheTranscriptsTabListsBothSessionsAndOpensTheDetailAtTheSentence() = runBlocking<Unit> {
        // Thirty 100 ms intervals, one every 150 ms: interval k runs from 150k to 150k + 100 ms.
        // Sentence 25 (k = 24) therefore runs 3600–3700 ms, shown as 00:03.6–00:03.7.
        val intervals = (0 until 30L).map { 150 * it to 150 * it + 100 }
        listOf("s1", "s2").forEach { upload(it, 0, intervals) }
        // One run transcribes both sessions.
        assertTrue(TranscriptController.runTranscriptionNow(context))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("转写").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("第 25 句")
            compose.onNodeWithText("搜索").performClick()
            // The same sentence exists in both sessions, so the search finds two hits.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("找到 2 条（最多显示 50 条）").fetchSemanticsNodes().isNotEmpty() }
            val sentence = "第 1 段第 25 句语音（00:03.6–00:03.7）"
            // The second of the two matching nodes belongs to s2, as the wait below checks;
            // clicking it opens that session's detail.
            compose.onAllNodesWithText(sentence)[1].performScrollTo().performClick()
            compose.waitUntil(30_000) { TranscriptController.detailState.value?.sessionId == "s2" && compose.onAllNodesWithText(sentence).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(sentence).assertIsDisplayed()
        }
    }

    @Test
    fun aFailedTaskIsRetriedFromTheTranscriptsTab() = runBlocking<Unit> {
        // The stand-in fails a segment sent without VAD intervals.
        upload("s1", 0, null)
        assertTrue(TranscriptController.runTranscriptionNow(context))
        // The server keeps this task object and changes it in place, so the wait after the retry
        // reads its new state from it.
        val task = server.state.table(TRANSCRIPTION_TASKS).values.single()
        assertEquals("FAILED", task.getString("state"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("转写").performClick()
            compose.waitUntil(30_000) { compose.onAllNodesWithText("查看转写（服务器）").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("查看转写（服务器）").performClick()
            compose.onNodeWithText("重转").performClick()
            // Retrying from the tab puts the server's task back to QUEUED.
            compose.waitUntil(30_000) { task.getString("state") == "QUEUED" }
        }
    }

    @Test
    fun uploadedSessionIsListedAndItsDetailShowsTheSentences() = runBlocking<Unit> {
        transcribed("s1")
        // Fills sessionsState from the server: one session, completed with two sentences.
        TranscriptController.refreshSessions(context)
        val row = TranscriptController.sessionsState.value!!.sessions.single()
        assertEquals("s1", row.sessionId)
        assertEquals("COMPLETED", row.transcriptState)
        assertEquals(2, row.sentenceCount)

        showDetail("s1")
        val sentences = TranscriptController.detailState.value!!.sentences
        // Sentence starts equal the VAD interval starts.
        assertEquals(listOf(200L, 2000L), sentences.map { it.startOffsetMs })
        showRow(sentences[1].displayText).assertExists()
    }

    @Test
    fun editShowsRevisedInHistoryAndIsFoundBySearch() = runBlocking<Unit> {
        transcribed("s1")
        TranscriptController.openSession(context, "s1")
        // Saving updates the open detail, so the edited sentence is read without another fetch; it
        // is marked revised and shows the new text.
        assertTrue(TranscriptController.saveRevision(context, "s1", 1, "明天去买苹果"))
        val edited = TranscriptController.detailState.value!!.sentences.single { it.sequenceNo == 1 }
        assertTrue(edited.revised)
        assertEquals("明天去买苹果", edited.displayText)

        TranscriptController.loadHistory(context, "s1")
        // The history holds one utterance revision with the text after the edit.
        val rev = TranscriptController.historyState.value!!.utteranceRevisions.single()
        assertEquals(1, rev.sequenceNo)
        assertEquals("明天去买苹果", rev.afterText)

        // Search finds the edited text, in s1 at sentence 1.
        TranscriptController.searchAll(context, "苹果")
        val hit = TranscriptController.searchState.value!!.results.single()
        assertEquals("s1" to 1, hit.sessionId to hit.sequenceNo)
    }

    @Test
    fun tapOnASentencePlaysFromItAndTheHighlightFollows() {
        transcribed("s1")
        val sources = mutableListOf<DataSource>()
        // Records each source handed to the player and reports 5000 ms of media with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { source -> sources += source; ShadowMediaPlayer.MediaInfo(5000, 0) }
        showDetail("s1")
        val first = TranscriptController.detailState.value!!.sentences[0]
        showRow(first.displayText).performClick()
        // The shadow player moves only as the main looper's clock is advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val state = TranscriptPlayerController.state.value
        assertEquals("s1", state.sessionId)
        assertTrue(state.playing && !state.paused)
        assertEquals(0, state.currentSentenceIndex)
        // Not on the phone, so the segment streams from the server.
        assertEquals(DataSource.toDataSource("${server.baseUrl}/recording-sessions/s1/segments/0/audio"), sources.single())

        // Playing on from 200 ms passes the second sentence's start at 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // Playback is now at 200 + 500 + 2000 = 2700 ms, inside the second sentence (2000–3800
        // ms), so the index is 1.
        assertEquals(1, TranscriptPlayerController.state.value.currentSentenceIndex)
        // Going back one sentence moves the index to 0 once the looper runs.
        TranscriptPlayerController.prevSentence(context)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(0, TranscriptPlayerController.state.value.currentSentenceIndex)
    }

    @Test
    fun exportWritesTheTextFileAndCopyFillsTheClipboard() {
        transcribed("s1")
        val activity = showDetail("s1")
        val sentences = TranscriptController.detailState.value!!.sentences
        // The export menu offers copying the full text to the clipboard.
        compose.onNodeWithText("导出").performClick()
        compose.onNodeWithText("复制全文").performClick()
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.toString().contains(sentences[1].displayText))

        compose.onNodeWithText("导出").performClick()
        // Exporting writes one text file under filesDir/exports and starts a chooser to share it.
        compose.onNodeWithText(context.getString(com.ixrator.card.R.string.export_text)).performClick()
        val file = File(context.filesDir, "exports").listFiles()!!.single()
        assertTrue(file.readText().contains(sentences[0].displayText))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared file's URI comes from the app's FileProvider authority.
        assertEquals("com.ixrator.card.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.authority)
    }

    @Test
    fun aFailedTaskIsRequeued() = runBlocking<Unit> {
        // A segment sent without VAD intervals cannot be turned into sentences.
        upload("s2", 0, null)
        // Its result is not asserted; the check is the FAILED state read afterwards.
        TranscriptController.runTranscriptionNow(context)
        TranscriptController.refreshSessions(context)
        val failed = TranscriptController.sessionsState.value!!.sessions.single()
        assertEquals("FAILED", failed.transcriptState)

        // Requeueing refreshes sessionsState itself, so the row is read again without
        // refreshSessions: PROCESSING, with no failed task.
        assertTrue(TranscriptController.requeueFailed(context, failed.failedTaskId!!))
        val requeued = TranscriptController.sessionsState.value!!.sessions.single()
        assertEquals("PROCESSING", requeued.transcriptState)
        assertNull(requeued.failedTaskId)
        // Only a failed task can be requeued.
        assertFalse(TranscriptController.requeueFailed(context, failed.failedTaskId!!))
    }

    @Test
    fun transcriptionIntervalSavesReloadsAndRefusesOutOfRange() = runBlocking<Unit> {
        // 45 is accepted; the state is then cleared so the load below must read the value back
        // from storage.
        assertTrue(TranscriptController.saveTranscriptionInterval(context, 45))
        TranscriptController.transcriptionIntervalState.value = null
        TranscriptController.loadTranscriptionInterval(context)
        assertEquals(45, TranscriptController.transcriptionIntervalState.value)

        // Out-of-range text such as 1441 validates to null.
        assertNull(TranscriptFormat.validateIntervalMinutes("1441"))
        // 0 and 1441 are refused, and the saved 45 stays as it was.
        assertFalse(TranscriptController.saveTranscriptionInterval(context, 0))
        assertFalse(TranscriptController.saveTranscriptionInterval(context, 1441))
        TranscriptController.loadTranscriptionInterval(context)
        assertEquals(45, TranscriptController.transcriptionIntervalState.value)
    }
}
