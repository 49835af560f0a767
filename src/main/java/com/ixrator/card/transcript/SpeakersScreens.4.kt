package com.ixrator.card.transcript

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun AssignSpeakerDialog(
    utteranceId: String,
    currentLabel: String,
    onDismiss: () -> Unit,
) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val speakers by remember { TranscriptController.speakersState }

    // 弹出前确保名单已加载
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // This runs once when the dialog enters composition. It fetches only when the list is null
        // or empty, so an already loaded list is not refetched.
        if (speakers?.profiles.isNullOrEmpty()) {
            TranscriptController.refreshSpeakers(ctx)
        }
    }

    // 候选列表：所有 profile（不含 MERGED 状态）
    val candidates = speakers?.profiles
        ?.filter { it.status != "MERGED" } ?: emptyList()

    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { androidx.compose.material3.Text("分配说话人") },
        text = {
            androidx.compose.foundation.layout.Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                androidx.compose.material3.Text(
                    text = "当前：$currentLabel",
                    fontSize = 13.sp,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                )
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))

                // This is also shown while the initial fetch is pending, and when every profile is
                // MERGED.
                if (candidates.isEmpty()) {
                    androidx.compose.material3.Text(
                        "没有可用的人物（请先配对服务器）",
                        fontSize = 14.sp,
                    )
                } else {
                    for (profile in candidates) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Each tap launches its own coroutine in the dialog's scope,
                                    // so the request is sent once per tap.
                                    scope.launch {
                                        assignSpeakerOnce(ctx, utteranceId, profile, onDismiss)
                                    }
                                }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // The speakerCount value comes from the profile, so it reflects the
                            // last refresh, not this assignment.
                            androidx.compose.material3.Text(
                                text = "${profile.displayLabel}（${profile.speakerCount} 句）",
                                fontSize = 15.sp,
                                color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss) {
                androidx.compose.material3.Text("取消")
            }
        },
    )
}

/** 单次分配逻辑：调 server + emit UtteranceSpeakerChanged 触发 processor 更新气泡 */
private suspend fun assignSpeakerOnce(
    ctx: android.content.Context,
    utteranceId: String,
    profile: SpeakerProfileDto,
    onDismiss: () -> Unit,
) {
    val api = com.ixrator.card.util.NetworkModule.getApi(ctx)
    try {
        val resp = api.assignUtteranceToSpeaker(
            utteranceId,
            com.ixrator.card.api.AssignUtteranceToSpeakerRequest(profile.id),
        )
        // When the server returns an empty display label, the cached name for this profile id is
        // used, then the first 8 characters of the id as a last resort.
        val label = resp.displayLabel.ifEmpty {
            TranscriptController.speakerDisplayCache[profile.id] ?: profile.id.take(8)
        }
        // 刷新 Tab 数据，更新说话人统计
        TranscriptController.refreshSpeakers(ctx)

        // 通过私有事件让 processor 高亮气泡，并更新说话人标签
        TranscriptController.emitPrivate(
            OfflineProcessor.ProcessorUtteranceSpeakerChanged(
                utteranceId = utteranceId,
                label = label,
            )
        )

        // The dialog closes only after a successful assignment. On any exception it stays open and
        // the error is only logged.
        onDismiss()
    } catch (e: Exception) {
        android.util.Log.e("AssignSpeakerDialog", "assignUtteranceToSpeaker 失败", e)
    }
}
