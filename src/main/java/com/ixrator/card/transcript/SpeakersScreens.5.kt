package com.ixrator.card.transcript

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * Detail screen for one speaker profile: its summary, a manage dialog and
 * every sentence that the speaker said.
 */
@Composable
fun SpeakerDetailScreen(
    profileId: String,
    onBack: () -> Unit,
    onOpenTranscript: (transcriptId: String, startMs: Int) -> Unit,
) {
    val context = LocalContext.current
    val state by remember { TranscriptController.profileDetailState }
    val scope = rememberCoroutineScope()
    var showManage by remember { mutableStateOf(false) }

    // Reload the profile every 30 seconds while the screen is shown.
    LaunchedEffect(profileId) {
        // The loop runs until the effect is cancelled, which happens when the screen leaves
        // composition or profileId changes; the loop then restarts for the new id.
        while (true) {
            TranscriptController.openProfileDetail(context, profileId)
            delay(30_000L)
        }
    }
    DisposableEffect(profileId) { onDispose { } }
    // The dialog appears only once a profile has loaded; setting showManage with no profile shows
    // nothing.
    state?.profile?.let { profile ->
        if (showManage) {
            SpeakerProfileDialog(profile = profile, onDismiss = { showManage = false })
        }
    }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Spacer(modifier = Modifier.weight(1f))
            // The refresh runs in the screen's scope, so leaving the screen cancels it.
            TextButton(onClick = { scope.launch { TranscriptController.refreshProfileAiTags(context, profileId) } }) { Text("刷新标签") }
            TextButton(onClick = { showManage = true }) { Text("管理") }
        }
        Spacer(modifier = Modifier.height(4.dp))

        val d = state
        // The action row above is already drawn, so Back and Manage stay usable while loading or
        // after a failure.
        if (d == null || d.loading) {
            Text(text = "加载中…", fontSize = 14.sp)
            return@Column
        }
        if (d.error != null) {
            Text(text = "加载失败：" + d.error, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            return@Column
        }

        val profile = d.profile
        if (profile != null) {
            Text(text = profile.displayLabel, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            // Any kind other than "KNOWN", including an empty one, is shown as unknown.
            val kindText = if (profile.kind == "KNOWN") "已知人物" else "未知人物"
            val lockText = if (profile.status == "LOCKED") " · 已锁定" else ""
            Text(
                text = kindText + " · 共 " + profile.speakerCount + " 句 · " + profile.sessionCount + " 段" + lockText,
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "以下是这个人说过的每一句话：点一句可跳到转写并播放，边听边起名。",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(modifier = Modifier.height(8.dp))

        if (d.utterances.isEmpty()) {
            Text(text = "还没有这句话的句子记录", fontSize = 14.sp)
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keys must be unique within the list, since Compose's LazyColumn rejects
                // duplicate keys; keying by utteranceId also keeps each row's state when a reload
                // reorders the sentences.
                items(d.utterances, key = { it.utteranceId }) { utterance ->
                    ListItem(
                        headlineContent = { Text(utterance.preview, fontSize = 14.sp) },
                        supportingContent = {
                            Text("在 " + utterance.sessionLabel + " · " + formatMs(utterance.startMs), fontSize = 12.sp)
                        },
                        modifier = Modifier.clickable { onOpenTranscript(utterance.transcriptId, utterance.startMs.toInt()) },
                    )
                }
            }
        }
    }
}
