/*
 * Checks the More page of the full app under Robolectric. Each run pairs with a StandInServer and
 * seeds four AI items and two speaker profiles straight into the server's tables. It then launches
 * MainActivity, waits for the counts that the page loads from the server, and opens each sub-page
 * in turn. The empty compose rule attaches to whatever activity the scenario launches, so the test
 * never sets content itself. Sub-pages are left through the back dispatcher or a close button, and
 * the last check proves the page is still shown afterwards.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixrator.card.MainActivity
import com.ixrator.card.ComposeHostRule
import com.ixrator.card.stubs.AI_ITEMS
import com.ixrator.card.stubs.SPEAKER_PROFILES
import com.ixrator.card.stubs.StandInServer
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadApi
import com.ixrator.card.upload.UploadConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.OffsetDateTime

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class MorePage4Test {
    private val host = ComposeHostRule()
    private val compose = createEmptyComposeRule(host.effects)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * The server starts as the test instance is built, and its pairing code must match the one
     * passed to UploadApi.pair below.
     */
    private val server = StandInServer("975310").start()

    @After fun stop() = server.stop()

    /**
     * Writes the row straight into the server's AI_ITEMS table under its id, owned by the device
     * id that pairs below, with createdAt set to the current time.
     */
    private fun item(id: String, type: String, state: String, title: String) {
        server.state.table(AI_ITEMS)[id] = JSONObject().put("id", id).put("ownerDeviceId", "dev-m").put("type", type).put("state", state)
            .put("title", title).put("createdAt", OffsetDateTime.now().toString())
    }

    /**
     * Polls the semantics tree for up to 30 s, because the counts and names appear only after the
     * app's requests to the server return.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun rowsShowTheCountsAndOpenJournalConfirmedItemsSpeakersAndSettings() {
        UploadConfig.setBaseUrl(app, server.baseUrl)
        TokenStore.save(app, UploadApi.pair(server.baseUrl, "975310", "dev-m", "test", "0.11.18"), "dev-m", "test")
        // Three confirmed items and one candidate; the item count expected below is two, so it
        // leaves out both the candidate and the JOURNAL entry.
        item("i1", "TASK", "CONFIRMED", "买牛奶")
        item("i2", "IDEA", "CONFIRMED", "周末去爬山")
        item("i3", "EVENT", "CANDIDATE", "还没确认的日程")
        item("i4", "JOURNAL", "CONFIRMED", "今天的日记")
        listOf("p1" to "小王", "p2" to "老李").forEach { (id, name) ->
            server.state.table(SPEAKER_PROFILES)[id] = JSONObject().put("profileId", id).put("ownerDeviceId", "dev-m")
                .put("kind", "KNOWN").put("displayName", name).put("status", "ACTIVE")
        }

        // use closes the scenario even when an assertion fails; back presses run on the activity
        // through onActivity.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            compose.onNodeWithText("更多").performClick()
            waitFor("2 人")
            waitFor("2 项")
            compose.onNodeWithText("今天 1 篇").assertExists()

            // Opens the confirmed-item list, where the candidate's title must not appear even as
            // part of a row.
            compose.onNodeWithText("待办 · 日程 · 想法").performClick()
            compose.onNodeWithText("待办 · 买牛奶").assertExists()
            compose.onNodeWithText("还没确认的日程", substring = true).assertDoesNotExist()
            compose.onNodeWithText("关闭").performClick()

            compose.onNodeWithText("日记").performClick()
            compose.onNodeWithText("生成日记").assertExists()
            back()
            compose.onNodeWithText("发言人档案").performClick()
            waitFor("小王")
            back()
            compose.onNodeWithText("本地模型设置").performClick()
            compose.onNodeWithText("VAD 引擎").assertExists()
            back()
            // After backing out of the settings sub-page, the More page's rows must be visible
            // again.
            compose.onNodeWithText("本地模型设置").assertExists()
        }
    }
}
