/*
 * Drives AI organizing through the Compose UI against AiStandIn, with no MainActivity. A detail
 * page is hosted in a bare ComponentActivity for a three-sentence session, its items are
 * organized, and two are confirmed, one adopted as is and one after editing. Then MorePage4 in a
 * fresh activity must list those two confirmed items. A final check stops the server and loads
 * another session, whose failed load must leave no items. The tall screen qualifier keeps all
 * cards on screen.
 */
package com.ixrator.card.ai

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.ixrator.card.ComposeHostRule
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.ui2.DetailPage
import com.ixrator.card.ui4.MorePage4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class AiOrganizeTest {
    private val host = ComposeHostRule()
    private val compose = createEmptyComposeRule(host.effects)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var standIn: AiStandIn

    /**
     * A new AiStandIn per test, stopped afterwards.
     */
    @Before fun setUp() { standIn = AiStandIn(context) }

    @After fun tearDown() = standIn.stop()

    /**
     * Waits until exactly n nodes carry text, so it also waits for a count to drop or rise to a
     * set value.
     */
    private fun waitForCount(text: String, n: Int, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size == n
    }

    @Test fun organizedItemsAdoptedOrEditedOnTheDetailPageAreMoresConfirmedItems() {
        // Three sentences given as start and end times in ms, so organizing yields three items,
        // each with its own adopt button.
        val sessionId = standIn.uploadSession(listOf(0L to 2_000L, 3_000L to 7_000L, 8_000L to 9_500L))
        val detail = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        detail.get().setContent { DetailPage(sessionId, null, {}, {}) }
        waitForCount("整理本段", 1)
        compose.onNodeWithText("整理本段").performClick()
        // The summary card (first sentences, tags, emotion) and one item per sentence.
        waitForCount("整体情绪：", 1, substring = true)
        compose.onNodeWithText("AI 总结", substring = true).assertExists()
        waitForCount("采纳", 3)

        // Adopting the first item confirms it; editing the second replaces its text, which
        // contains "第 2 句", and saving makes two confirmed items.
        compose.onAllNodesWithText("采纳")[0].performClick()
        waitForCount("已确认", 1, substring = true)
        compose.onAllNodesWithText("编辑")[1].performClick()
        compose.onNode(hasSetTextAction() and hasText("第 2 句", substring = true)).performTextReplacement("周五前交预算")
        compose.onNodeWithText("保存").performClick()
        waitForCount("已确认", 2, substring = true)
        // The detail activity is torn down before More is shown, so only MorePage4 supplies the
        // nodes found next.
        detail.pause().stop().destroy()

        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { MorePage4({}, {}, {}) }
        // The confirmed-items entry counts two. Opening it shows the edited item with its new text
        // under the schedule label and the other under the to-do label.
        waitForCount("2 项", 1, substring = true)
        compose.onNodeWithText("2 项", substring = true).performClick()
        waitForCount("日程 · 周五前交预算", 1)
        compose.onNodeWithText("待办 · 第 2 段第 1 句", substring = true).assertExists()

        // Another session whose contents fail to load shows none of this session's items.
        standIn.server.stop()
        runBlocking { TranscriptController.loadAiContents(context, "other-session") }
        assertEquals(emptyList<Any>(), TranscriptController.aiContentsState.value!!.items)
    }
}
