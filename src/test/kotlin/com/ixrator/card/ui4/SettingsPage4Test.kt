/*
 * Tests the settings page composable on its own. Before each test the device pairs with a
 * StandInServer, and the page is shown behind a snapshot flag, so a test can close it through
 * onBack and open a fresh instance. The first test changes the interval, a slider and the sleep
 * window, and then leaves the page. It clears the copies held by RecordingController and
 * TranscriptController and reopens the page, so the values can only come back from storage or the
 * server. The other two tests check a switch and the speaker self-check row.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.ixrator.card.ComposeHostRule
import com.ixrator.card.RecordingController
import com.ixrator.card.SleepSchedule
import com.ixrator.card.stubs.StandInServer
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadApi
import com.ixrator.card.upload.UploadConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPage4Test {
    private val host = ComposeHostRule()
    private val compose = createComposeRule(host.effects)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = StandInServer("135790")
    /**
     * Snapshot state read inside setContent: setting it to false removes the page, and setting it
     * back to true composes a new page that loads its values again.
     */
    private var open by mutableStateOf(true)

    @Before
    fun pairAndShow() {
        server.start()
        UploadConfig.setBaseUrl(context, server.baseUrl)
        TokenStore.save(context, UploadApi.pair(server.baseUrl, "135790", "dev-s", "phone", "0.11.18"), "dev-s", "phone")
        // onBack clears the flag, so leaving the page through its back row behaves like navigating
        // away.
        compose.setContent { if (open) SettingsPage4(onBack = { open = false }, diagnosticText = "diag", onCopyDiagnostic = {}) }
    }

    @After
    fun stop() = server.stop()

    /**
     * substring is passed through to hasText, for results that are only part of a longer label.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun vadSleepWindowAndIntervalAreKeptAfterLeavingThePage() {
        // Custom interval (the dialog): saved on the stand-in.
        compose.onNodeWithText("自定义间隔（1~1440 分钟）").performScrollTo().performClick()
        // onNode fails unless exactly one node matches, so this asserts the dialog's field is the
        // only text field. Replacing the text avoids appending to a prefilled value.
        compose.onNode(hasSetTextAction()).performTextReplacement("45")
        compose.onNodeWithText("保存").performClick()
        // Waits on the controller's state rather than on the screen, because the saved interval
        // arrives there only after the save completes.
        compose.waitUntil(30_000) { TranscriptController.transcriptionIntervalState.value == 45 }
        // Silence threshold slider (the second slider) to -40 dB.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // The action's lambda takes the target value itself, so the slider is set to -40 with no
        // drag.
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(-40f) }
        // Sleep window 22:30 - 06:15.
        compose.onNodeWithText("睡眠策略").performScrollTo().performClick()
        // With the sleep section open, the first two text fields are taken as start and end, in
        // that order.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("22:30")
        fields[1].performTextReplacement("06:15")
        compose.onNodeWithText("保存睡眠策略").performScrollTo().performClick()
        compose.waitForIdle()

        compose.onNodeWithText("‹ 返回").performScrollTo().performClick()
        compose.waitForIdle()
        // What the page shows next time must come from storage and the server, not from memory.
        RecordingController.sleepScheduleState.value = SleepSchedule()
        TranscriptController.transcriptionIntervalState.value = null
        open = true

        waitForText("45 分钟")
        // Checked on RecordingController, not on the page, after the reload.
        assertEquals(2600, RecordingController.confirmationRequiredMillisState.value)
        compose.onNodeWithText("-40 dB").assertExists()
        compose.onNodeWithText("睡眠策略").performScrollTo().performClick()
        compose.onNodeWithText("22:30").assertExists()
        compose.onNodeWithText("06:15").assertExists()
    }

    @Test
    fun sentenceHighlightSwitchShowsTheNewValue() {
        // The label's bounds locate its row. The switch is then found as the toggleable node whose
        // vertical centre lies between the label's top and bottom.
        val label = compose.onNodeWithText("播放时句子高亮").performScrollTo().fetchSemanticsNode().boundsInRoot
        val switch = compose.onNode(isToggleable() and SemanticsMatcher("in the label's row") { it.boundsInRoot.center.y in label.top..label.bottom })
        // The switch starts on, and one click must show it off.
        switch.assertIsOn().performClick()
        switch.assertIsOff()
    }

    @Test
    fun selfCheckRowShowsItsResult() {
        // Scrolls to the row's not-yet-run status before starting the check.
        compose.onNodeWithText("上次自检：未运行").performScrollTo()
        compose.onNodeWithText("发言人模型自检").performClick()
        // Waits for the result text, which includes the embedding dimension the self-check
        // reports.
        waitForText("dim=192", substring = true)
    }
}
