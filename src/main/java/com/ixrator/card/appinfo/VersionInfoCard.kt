/*
 * Renders a version card that reads the shared AppInfoController.state, polls
 * AppInfoController.refresh(context) from a coroutine tied to the card's lifetime, and keeps the
 * expand toggle as local state. On each recomposition it uses the info held in that state, or
 * AppInfoController.fallbackInfo() when there is none, so the header always has a version name to
 * show. The expanded body lists the release notes and acceptance items, with placeholder text for
 * either empty list, and adds any error held in the state as the last line.
 */
package com.ixrator.card.appinfo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * 版本信息卡：常态显示版本号，点击展开/收起：上方更新说明，下方验收清单。
 * 每 60 秒静默从后端刷新一次；后端不可达时显示内置兜底的版本信息并附带错误说明。
 */
@Composable
fun VersionInfoCard() {
    val context = LocalContext.current
    // remember keeps the same State object across recompositions, and reading it through the
    // delegate makes this composable recompose whenever the controller publishes a new value.
    val state by remember { AppInfoController.state }
    // The card starts collapsed, and because this is remember rather than rememberSaveable, the
    // toggle resets whenever the card leaves composition.
    var expanded by remember {
        mutableStateOf(false)
    }

    // Keyed on Unit, the loop starts once when the card enters composition and is cancelled when
    // it leaves; delay is the suspension point where that cancellation stops the loop.
    LaunchedEffect(Unit) {
        while (true) {
            // The first refresh runs at once, and each later one starts 60 s after the previous
            // call returns.
            AppInfoController.refresh(context)
            delay(60_000L)
        }
    }

    // Copied into a plain local because a delegated property cannot be smart-cast; this lets
    // uiState.error below be read without a second null check.
    val uiState = state
    // Falls back both when no state has been published yet and when the state carries no info.
    val info = uiState?.info ?: AppInfoController.fallbackInfo()
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f),
        ),
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) lets the text column take the leftover width, which pins the arrow to
                // the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "版本 ${info.versionName}",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = if (expanded) "点此收起 ↓" else "点此展开：本版更新了什么 · 需要你验收什么",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
                Text(
                    text = if (expanded) "▾" else "▸",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 16.sp,
                )
            }

            if (expanded) {
                Spacer(modifier = Modifier.height(8.dp))
                // A summary that is empty or only whitespace is replaced by a line built from the
                // version name.
                Text(
                    text = info.summary.ifBlank { "手机录音卡 ${info.versionName}" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text("📌 本版更新", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // An empty list shows this note instead of the numbered items, so the heading
                // never stands alone.
                if (info.releaseNotes.isEmpty()) {
                    Text(
                        text = "（服务器未提供更新说明）",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                // Items are numbered from 1, so two notes render as "1." and "2.".
                info.releaseNotes.forEachIndexed { i, note ->
                    Text("${i + 1}. $note", modifier = Modifier.padding(top = 4.dp), fontSize = 13.sp)
                }
                Spacer(modifier = Modifier.height(10.dp))
                Text("✅ 需要你验收", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (info.acceptanceItems.isEmpty()) {
                    Text(
                        text = "（服务器未提供验收清单）",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                info.acceptanceItems.forEachIndexed { i, item ->
                    Text("${i + 1}. $item", modifier = Modifier.padding(top = 4.dp), fontSize = 13.sp)
                }
                // The error line is shown only in the expanded view, below the acceptance
                // checklist.
                if (uiState?.error != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "（服务器不可达，当前显示内置说明：${uiState.error}）",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
