/*
 * Plays a user's first recording through the real UI and service. The user taps record,
 * PacedSource feeds speech in real time, the user taps stop, and the new recording appears on
 * Home, where its audio is then deleted while its record is kept. Robolectric records started
 * services without running them, so the test builds MicrophoneForegroundService from the next
 * started intent and destroys it itself after stop. tearDown stops the server, clears the audio
 * source and closes the database.
 */
package com.ixrator.card

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.closeDatabase
import com.ixrator.card.stubs.StandInServer
import com.ixrator.card.upload.UploadConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class RecordButtonTest {
    private val host = ComposeHostRule()
    private val compose = createEmptyComposeRule(host.effects)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer("246810").start()

    @After
    fun tearDown() {
        server.stop()
        ShadowAudioRecord.clearSource()
        closeDatabase(IxraTorDatabase.get(app))
    }

    @Test
    fun newUserTapsRecordSpeaksStopsAndSeesTheRecordingOnHome() {
        UploadConfig.setBaseUrl(app, server.baseUrl)
        // Both permissions are granted up front, so the record tap proceeds without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // RecordingController keeps its state across tests, so it is reset to stopped, the
        // confirmation time is shortened to 200 ms and the sleep schedule is turned off.
        RecordingController.resetToSafeStoppedState()
        RecordingController.setConfirmationRequiredMillis(200)
        RecordingController.setSleepSchedule(app, SleepSchedule(enabled = false))
        // 8,000 zero samples (0.5 s at 16 kHz), then the speech, then 4,800 zero samples (0.3 s).
        val source = PacedSource(ShortArray(8_000) + TestSpeech.samples + ShortArray(4_800))
        ShadowAudioRecord.setSource(source)

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("录音").performClick()
            // The tap only requested the service. Building it from the recorded intent and calling
            // onStartCommand is what actually starts capture.
            val service = Robolectric.buildService(MicrophoneForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            // done turns true once every sample of the source has been read, so the whole
            // utterance has been captured before stop.
            compose.waitUntil(30_000) { source.done }
            compose.onNodeWithText("停止").performClick()
            assertNotNull(shadowOf(app).nextStoppedService)
            service.destroy()
            // The recording shows on Home with a "0 句 · " label and the record button returns.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("0 句 · ", substring = true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("录音").assertExists()
            // Once its row is stored, open it and delete its audio but keep its record.
            compose.waitUntil(30_000) { runBlocking { IxraTorDatabase.get(app).audioSegmentDao().all() }.isNotEmpty() }
            compose.onNodeWithText("0 句 · ", substring = true).performClick()
            compose.onNodeWithText("删除音频，保留记录").performClick()
            compose.onNodeWithText("0 句 · ", substring = true).assertDoesNotExist()
            // Exactly one segment row must remain, now in state LOCAL_DELETED.
            compose.waitUntil(30_000) { runBlocking { IxraTorDatabase.get(app).audioSegmentDao().all() }.singleOrNull()?.state == "LOCAL_DELETED" }
        }
    }
}
