package com.ixrator.card.appinfo

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.hasText
import android.content.Context
import com.ixrator.card.stubs.APP_RELEASES
import com.ixrator.card.stubs.StandInServer
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadApi
import com.ixrator.card.upload.UploadConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import com.ixrator.card.ComposeHostRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionInfoCardTest {
    private val host = ComposeHostRule()
    private val compose = createComposeRule(host.effects)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = StandInServer("246810")

    @Before
    fun pair() {
        server.start()
        // The release is keyed by its version name; its empty acceptanceItems list is what makes
        // the card show the placeholder asserted below.
        server.state.table(APP_RELEASES)["0.12.0"] = JSONObject()
            .put("versionName", "0.12.0").put("versionCode", 120).put("summary", "手机录音卡 0.12.0")
            .put("releaseNotes", JSONArray(listOf("更多页显示版本卡片"))).put("acceptanceItems", JSONArray())
        UploadConfig.setBaseUrl(context, server.baseUrl)
        TokenStore.save(context, UploadApi.pair(server.baseUrl, "246810", "dev-1", "phone", "0.11.18"), "dev-1", "phone")
        // Cleared so the card fetches again instead of showing a result left by an earlier test.
        AppInfoController.state.value = null
    }

    @After
    fun stop() = server.stop()

    @Test
    fun showsTheServersLatestRelease() {
        compose.setContent { VersionInfoCard() }
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("版本 0.12.0")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("版本 0.12.0").performClick()
        // Release notes are listed numbered from 1.
        compose.onNodeWithText("1. 更多页显示版本卡片").assertExists()
        compose.onNodeWithText("（服务器未提供验收清单）").assertExists()
    }

    @Test
    fun showsTheBuiltInNotesWhenTheServerIsDown() {
        // Stopped before the card is composed, so its first fetch fails and the controller records
        // an error; the label then uses fallbackInfo's versionName.
        server.stop()
        compose.setContent { VersionInfoCard() }
        compose.waitUntil(30_000) { AppInfoController.state.value?.error != null }
        compose.onNodeWithText("版本 ${AppInfoController.fallbackInfo().versionName}").performClick()
        compose.onNodeWithText("服务器不可达", substring = true).assertExists()
    }
}
