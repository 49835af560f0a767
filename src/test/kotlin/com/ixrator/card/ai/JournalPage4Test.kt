package com.ixrator.card.ai

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixrator.card.stubs.StandInServer
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.ui4.JournalPage4
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadApi
import com.ixrator.card.upload.UploadConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JournalPage4Test {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StandInServer

    @Before fun setUp() {
        server = StandInServer("123456").start()
        UploadConfig.setBaseUrl(context, server.baseUrl)
        TokenStore.save(context, UploadApi.pair(server.baseUrl, "123456", "dev-1", "test", "0.11.18"), "dev-1", "test")
        TranscriptController.allAiContentsState.value = null
    }

    @After fun tearDown() = server.stop()

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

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
