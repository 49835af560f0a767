/*
 * Drives MainActivity end to end under Robolectric against a StandInServer holding pairing code
 * "246810". The tests seed state through UploadConfig, TokenStore, the transcript cache and local
 * WAV segments before launch, then use Compose test finders on the rendered Chinese UI text. They
 * cover the home list and detail navigation, the date filter, denied-permission toasts with the
 * diagnostics copy, the home dialogs' messages and pairing through the settings dialog.
 * ComposeHostRule wraps the empty Compose rule, and the server is started per instance and stopped
 * after each test.
 */
package com.ixrator.card

import android.Manifest
import android.content.ClipboardManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.TranscriptCacheEntity
import com.ixrator.card.stubs.StandInServer
import com.ixrator.card.stubs.StandInState
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptFormat
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadApi
import com.ixrator.card.upload.UploadConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class MainActivityTest {
    /**
     * RuleChain makes host the outer rule, so it is set up before the Compose rule and torn down
     * after it. Its effects are passed into the Compose rule.
     */
    private val host = ComposeHostRule()
    private val compose = createEmptyComposeRule(host.effects)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Started on construction, so each test gets a fresh server, and stop() shuts it down
     * afterwards.
     */
    private val server = StandInServer("246810").start()

    @After fun stop() = server.stop()

    @Test
    fun startShowsCachedSessionAndLocalRecordingTapOpensDetailBackReturnsAndDatesFilter() {
        UploadConfig.setBaseUrl(app, server.baseUrl)
        // Pairing with the server's code before launch lets the app start already paired. The
        // version passed here is the one the diagnostics test later expects at the start of the
        // copied text.
        TokenStore.save(app, UploadApi.pair(server.baseUrl, "246810", "dev-1", "test", "0.11.18"), "dev-1", "test")
        // Two hours ago, with 3,600,000 ms per hour. The local recording made below is only ten
        // minutes old.
        val sessionStart = System.currentTimeMillis() - 2 * 3_600_000L
        runBlocking {
            IxraTorDatabase.get(app).transcriptCacheDao().upsert(
                TranscriptCacheEntity("s-1", null, null, null, null, null, "COMPLETED", 1, null, sessionStart, 3, sessionStart),
            )
        }
        val localStart = System.currentTimeMillis() - 600_000L
        val localTitle = localRecording(localStart)
        // Home titles cached sessions by TranscriptFormat.formatSessionTime and local recordings
        // by the "MM-dd HH:mm" start time, so both titles can be predicted here.
        val sessionTitle = TranscriptFormat.formatSessionTime(sessionStart)

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(30_000) { compose.onAllNodesWithText(sessionTitle).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(localTitle).assertExists()
            compose.onNodeWithText(sessionTitle).performClick()
            // Tapping the session opens its detail page, which shows the rename action ("重命名") and
            // hides the home list.
            compose.onNodeWithText("重命名").assertExists()
            compose.onNodeWithText(localTitle).assertDoesNotExist()
            // Back returns to Home, where the list shows again and the detail action is gone.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(localTitle).assertExists()
            compose.onNodeWithText("重命名").assertDoesNotExist()
            // A refresh that brings the recording's session replaces its not-uploaded row.
            compose.onNodeWithText("未上传", substring = true).assertExists()
            runBlocking {
                // The new cache row "s-2" starts at the local recording's start time, which is
                // what lets the refresh match the recording to a session.
                IxraTorDatabase.get(app).transcriptCacheDao().upsert(
                    TranscriptCacheEntity("s-2", null, null, null, null, null, "COMPLETED", 1, null, localStart, 1, localStart),
                )
                TranscriptController.refreshSessions(app)
            }
            // The "未上传" (not uploaded) marker must vanish once the refreshed session replaces the
            // local row.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("未上传", substring = true).fetchSemanticsNodes().isEmpty() }
            // The date filter takes yyyy-MM-dd bounds, both inclusive.
            val day = Instant.ofEpochMilli(sessionStart).atZone(ZoneId.systemDefault()).toLocalDate()
            val dateFields = compose.onAllNodes(hasSetTextAction())
            // The second text-input node takes the lower bound. Setting it to the session's day
            // keeps both rows.
            dateFields[1].performTextInput(day.toString())
            compose.onNodeWithText(sessionTitle).assertExists()
            compose.onNodeWithText(localTitle).assertExists()
            // An upper bound one day before the lower one leaves no day that can match, so the
            // empty-result text "没有匹配的录音。" shows.
            dateFields[2].performTextInput(day.minusDays(1).toString())
            compose.onNodeWithText("没有匹配的录音。").assertExists()
        }
    }

    @Test
    fun deniedPermissionsAreToldAndSettingsCopiesTheDiagnostics() {
        UploadConfig.setBaseUrl(app, server.baseUrl)
        // Launching makes the activity request its permissions, and Robolectric records that
        // request instead of showing a prompt.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                val asked = request.requestedPermissions
                assertTrue(Manifest.permission.RECORD_AUDIO in asked)
                @Suppress("DEPRECATION")
                activity.onRequestPermissionsResult(request.requestCode, asked, IntArray(asked.size) { PackageManager.PERMISSION_DENIED })
                assertTrue(ShadowToast.showedToast(activity.getString(R.string.permission_denied_message)))
                assertTrue(ShadowToast.showedToast(activity.getString(R.string.notification_denied_message)))
            }
            // Opens More, then local model settings, and scrolls to the copy-diagnostics button
            // before clicking it.
            compose.onNodeWithText("更多").performClick()
            compose.onNodeWithText("本地模型设置").performClick()
            compose.onNodeWithText("复制诊断信息").performScrollTo().performClick()
            scenario.onActivity { activity ->
                val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
                // The clip itself is the failure message. It must begin with the version line and
                // contain a battery entry.
                assertTrue(clip, clip.startsWith("App Version: 0.11.18\n") && "Battery: " in clip)
                assertEquals(activity.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast())
            }
        }
    }

    @Test
    fun homeShowsTheMessagesOfItsDialogs() {
        UploadConfig.setBaseUrl(app, server.baseUrl)
        val localTitle = localRecording(System.currentTimeMillis() - 600_000L)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits until the seeded local recording appears on Home, then opens it.
            compose.waitUntil(30_000) { compose.onAllNodesWithText(localTitle).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(localTitle).performClick()
            // Deleting the audio but keeping the record must show its confirmation message.
            compose.onNodeWithText("删除音频，保留记录").performClick()
            compose.onNodeWithText("已删除音频，记录保留").assertExists()
            // Tapping the listening status ("🎙 监听中") offers an immediate upload. Its confirmation
            // shows only after the request is made, hence the wait.
            compose.onNodeWithText("🎙 监听中").performClick()
            compose.onNodeWithText("立即上传").performClick()
            compose.waitUntil(30_000) { compose.onAllNodesWithText("已触发上传").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    // Wider than Robolectric's default screen, the host never lays out a material3 AlertDialog that
    // holds a text field to the end (Compose never gets idle), so this test keeps the default size.
    @Config(qualifiers = "w320dp-h470dp")
    fun pairingThroughTheSettingsDialog() {
        UploadConfig.setBaseUrl(app, server.baseUrl)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("更多").performClick()
            compose.onNodeWithText("本地模型设置").performClick()
            // Opens the re-pair dialog from settings and saves with the field still empty, which
            // must show the fill-in-the-code prompt.
            compose.onNodeWithText("重新配对").performScrollTo().performClick()
            compose.onNodeWithText("保存配对码").performClick()
            compose.onNodeWithText("请填写配对码。").assertExists()

            // The only text field inside a dialog, which is the pairing code field.
            val code = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
            code.performTextInput("111111")
            compose.onNodeWithText("保存配对码").performClick()
            // A wrong code reports that the code is incorrect. The dialog, titled "配对服务器", stays
            // open and the server's device table stays empty.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("配对码不正确", substring = true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("配对服务器").assertExists()
            assertTrue(server.state.table(StandInState.DEVICES).isEmpty())

            // Replacing the text with the server's code makes pairing succeed, closes the dialog
            // and later shows the paired badge.
            code.performTextReplacement("246810")
            compose.onNodeWithText("保存配对码").performClick()
            compose.waitUntil(30_000) { compose.onAllNodesWithText("配对成功").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("配对服务器").assertDoesNotExist()
            compose.waitUntil(30_000) { compose.onAllNodesWithText("已配对 ✓").fetchSemanticsNodes().isNotEmpty() }
            // Exactly one device is registered, and its key is the device id the app stored.
            assertEquals(TokenStore.deviceId(app), server.state.table(StandInState.DEVICES).keys.single())
        }
    }

    /** A sealed local recording started at [start], as the service writes it; returns its title on Home. */
    private fun localRecording(start: Long): String {
        val writer = LocalRecordingStore.createWriter(app, 16_000, VadKind.ENERGY, start)
        writer.writeFrame(PcmFrame(0, start, 16_000, ShortArray(16_000) { (it % 40 * 400).toShort() }))
        writer.finalizeSegment(start + 1_000)!!
        return Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
    }
}
