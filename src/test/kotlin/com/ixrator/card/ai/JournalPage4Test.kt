package com.ixrator.card.ai

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixrator.card.ComposeHostRule
import com.ixrator.card.transcript.JournalBodyParser
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.ui4.JournalPage4
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JournalPage4Test {
    private val host = ComposeHostRule()
    private val compose = createEmptyComposeRule(host.effects)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var standIn: AiStandIn
    private val zone = TimeZone.getDefault()

    @Before fun setUp() { standIn = AiStandIn(context) }

    @After fun tearDown() { standIn.stop(); TimeZone.setDefault(zone) }

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForCount(text: String, n: Int) = compose.waitUntil(30_000) {
        // Waits for exactly n matching nodes, not at least n.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size == n
    }

    @Test fun generatingForTheDayOfASessionShowsItsJournal() {
        // The server's times are UTC; the card shows them in the device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"))
        // Kathmandu's offset of five hours forty-five minutes shifts the minutes too, so a time
        // not converted from UTC would not match. The session has two speech intervals and started
        // a minute ago, so it falls on today as one segment with two sentences.
        standIn.uploadSession(listOf(0L to 2_000L, 3_000L to 7_000L))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { JournalPage4(onBack = {}) }
        waitForText("还没有日记")
        compose.onNodeWithText("生成日记").performClick()
        compose.onNodeWithText("今天", substring = true).performClick()
        val today = LocalDate.now()
        waitForText("${today.monthValue}月${today.dayOfMonth}日的日记")
        compose.onNodeWithText("${today.monthValue}月${today.dayOfMonth}日的日记").performClick()
        // The card's preview and the detail's text; the detail adds the mood and the highlights.
        waitForCount("这一天录了1段，共2句", 2)
        // The mood and highlights appear only in the opened detail, not in the card.
        compose.onNodeWithText("心情：", substring = true).assertExists()
        compose.onNodeWithText("亮点").assertExists()
        // single fails unless exactly one JOURNAL item is loaded; its createdAt, formatted as
        // HH:mm in the zone set above, is what the card shows after today's label.
        val createdAt = TranscriptController.allAiContentsState.value!!.items.single { it.type == "JOURNAL" }.createdAt
        val time = Instant.parse(createdAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
        waitForText("今天 $time")
    }

    @Test fun journalTextKeepsTheEscapesOfItsJson() {
        val body = JSONObject().put("journal", "上午开会\n下午\t写代码\u2028").put("mood_summary", "平静").toString()
        // parse returns a pair whose first part is the journal text; the newline, tab and line
        // separator must come back as characters, not as escape sequences.
        assertEquals("上午开会\n下午\t写代码\u2028", JournalBodyParser.parse(body)?.first)
    }

    /**
     * No session is uploaded, so yesterday has no recordings: the server answers 422, the
     * controller keeps the error as http_422, and the list stays empty.
     */
    @Test fun generatingForADayWithoutRecordingsFailsAndTheListStaysEmpty() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { JournalPage4(onBack = {}) }
        waitForText("还没有日记")
        compose.onNodeWithText("生成日记").performClick()
        compose.onNodeWithText("昨天", substring = true).performClick()
        waitForText("生成失败")
        assertEquals("http_422", TranscriptController.journalState.value?.error)
        compose.onNodeWithText("还没有日记", substring = true).assertExists()
    }
}
