package com.ixrator.card.transcript

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

/**
 * 发言人卡片：列出 profiles；点击进入发言人页。
 * - 30s 轻量刷新
 */
@Composable
fun SpeakersCard(onOpenProfile: (String) -> Unit) {
    val ctx = LocalContext.current
    val uiState by remember { TranscriptController.speakersState }
    val scope = rememberCoroutineScope()
    // Plain remember, so the list collapses again after a configuration change.
    var expanded by remember { mutableStateOf(false) }
    // 每 30 秒刷新发言人列表与声纹匹配建议
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts once per entry into composition and is not restarted
        // by recomposition. Leaving composition cancels it at delay(). Refresh order is speakers
        // first, then suggestions.
        while (true) {
            TranscriptController.refreshSpeakers(ctx)
            TranscriptController.refreshSuggestions(ctx)
            delay(30_000)
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("发言人", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Spacer(Modifier.weight(1f))
                // A manual refresh passes force = true for speakers, unlike the periodic loop.
                TextButton(
                    onClick = { scope.launch { TranscriptController.refreshSpeakers(ctx, force = true); TranscriptController.refreshSuggestions(ctx) } }
                ) { Text("刷新") }
            }
            Spacer(Modifier.height(4.dp))
            Text("给未知人物起名字、把同一个人合并起来；转写里会直接显示人物名", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))

            val state = uiState
            // A null state counts as loading, so nothing else renders before the first refresh
            // returns.
            if (state == null || state.loading) {
                Text("加载中…", fontSize = 14.sp)
            } else if (state.error == "not_paired") {
                Text("尚未配对服务器，请先在“上传与配对”中完成配对", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            } else if (state.error != null && state.profiles.isEmpty()) {
                Text("连接服务器失败：${state.error}", color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            } else if (state.profiles.isEmpty()) {
                Text("还没有发言人（有新转写后自动建档）", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            } else {
                if (state.error != null) {
                    Text("服务器暂不可用，显示上次缓存", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                    Spacer(Modifier.height(4.dp))
                }
                if (!expanded) {
                    TextButton(
                        onClick = { expanded = true }
                    ) { Text("展开全部") }
                } else {
                    TextButton(
                        onClick = { expanded = false }
                    ) { Text("收起") }
                    Spacer(Modifier.height(8.dp))
                    // Shows at most 20 profiles, even if more are loaded.
                    state.profiles.take(20).forEach { p ->
                        SpeakerProfileRow(profile = p, onClick = { onOpenProfile(p.profileId) })
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }

            // 声纹匹配建议（相似度 >= 60%）
            val sg = TranscriptController.suggestionsState.value
            if (sg != null && sg.suggestions.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text("声纹匹配建议", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // Indexing is guarded by the isNotEmpty check above. The range shows the first and
                // last scores in list order, not a computed min and max.
                Text("以下是 ${sg.suggestions.size} 组可能是同一个人的声音（相似度 ${(sg.suggestions[0].score * 100).toInt()}%~${(sg.suggestions.last().score * 100).toInt()}%），点“合并”确认；低于 60% 不提示。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // Only the first 15 rows render, while the header count uses the full list size.
                sg.suggestions.take(15).forEach { s ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("${s.profileA.displayLabel} ↔ ${s.profileB.displayLabel} · ${(s.score * 100).toInt()}%", fontSize = 13.sp, modifier = Modifier.weight(1f))
                        TextButton(
                            onClick = {
                                scope.launch {
                                    val r = TranscriptController.mergeProfiles(ctx, s.profileA.profileId, s.profileB.profileId)
                                    // Result codes: 0 means merged, so both lists are
                                    // force-refreshed; 2 means a merge proposal already exists, so
                                    // only suggestions are refreshed; any other value is reported
                                    // as failure.
                                    if (r == 0) { Toast.makeText(ctx, "已合并", Toast.LENGTH_SHORT).show(); TranscriptController.refreshSuggestions(ctx); TranscriptController.refreshSpeakers(ctx, force = true) }
                                    else if (r == 2) { Toast.makeText(ctx, "已有合并建议，请到发言人详情「确认合并」", Toast.LENGTH_SHORT).show(); TranscriptController.refreshSuggestions(ctx) }
                                    else Toast.makeText(ctx, "合并失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        ) { Text("合并", fontSize = 12.sp) }
                    }
                }
                Spacer(Modifier.height(4.dp))
                Button(
                    onClick = { scope.launch { val n = TranscriptController.mergeAllFromSuggestions(ctx); if (n > 0) Toast.makeText(ctx, "已合并 $n 组", Toast.LENGTH_SHORT).show() } },
                    modifier = Modifier.height(36.dp)
                ) { Text("一键合并全部建议") }
            }
        }
    }
}

@Composable
private fun SpeakerProfileRow(profile: SpeakerProfileDto, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(profile.displayLabel, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            Row {
                Text("累计时长 ${(profile.cumulativeSec / 60)} 分钟", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                Text("互动分 ${profile.engagementScore ?: "-"}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            if (!profile.dialogueSummary.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                // The check above excludes null and blank before this read.
                Text(profile.dialogueSummary!!, fontSize = 13.sp)
            }
        }
    }
}
