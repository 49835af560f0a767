/*
 * Compose screens for browsing and managing speaker profiles held by TranscriptController: a card
 * that lists profiles and voiceprint merge suggestions, a detail screen showing one profile's
 * sentences, a manage dialog for renaming, merging and locking, and a dialog that reassigns one
 * utterance to a profile. All data comes from controller State objects (speakersState,
 * suggestionsState, profileDetailState) that are read during composition, so any refresh that
 * updates them recomposes these screens. Each screen starts its own loads: the card and the detail
 * screen poll every 30 seconds while shown, and the assign dialog loads the list once if it is
 * empty. Actions run as suspend calls in a remembered coroutine scope, report the result with
 * toasts or a log entry, and reload the affected state on success.
 */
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
import android.content.Context
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.runtime.DisposableEffect

/**
 * 发言人卡片：列出 profiles；点击进入发言人页。
 * - 30s 轻量刷新
 */
@Composable
fun SpeakersCard(onOpenProfile: (String) -> Unit) {
    val ctx = LocalContext.current
    // remember only keeps the controller's State object; reading it through the delegate
    // subscribes the card, so each refresh that replaces the value recomposes it.
    val uiState by remember { TranscriptController.speakersState }
    val scope = rememberCoroutineScope()
    // Starts collapsed and is not saved, so the profile list stays hidden until the user expands
    // it, and it collapses again whenever the card re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    // 每 30 秒刷新发言人列表与声纹匹配建议
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit starts this loop once per entry into composition and
        // cancels it at the delay when the card leaves, so the endless loop ends with the card.
        // Each pass refreshes speakers before suggestions.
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
                // The manual refresh makes the same two calls as the polling loop, in the same
                // order, without resetting the 30-second timer.
                TextButton(
                    onClick = { scope.launch { TranscriptController.refreshSpeakers(ctx); TranscriptController.refreshSuggestions(ctx) } }
                ) { Text("刷新") }
            }
            Spacer(Modifier.height(4.dp))
            Text("给未知人物起名字、把同一个人合并起来；转写里会直接显示人物名", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))

            // A local copy lets the branches below smart-cast the delegated, nullable state.
            val state = uiState
            // Branch order matters. Loading takes priority over everything else, and not_paired
            // takes priority over a generic error. Any other error replaces the list only when no
            // profiles are held. When profiles are held, the error becomes a warning line above
            // them.
            if (state == null || state.loading) {
                Text("加载中…", fontSize = 14.sp)
            } else if (state.error == "not_paired") {
                Text("尚未配对服务器，请先在“上传与配对”中完成配对", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            } else if (state.error != null && state.profiles.isEmpty()) {
                Text("连接服务器失败：${state.error}", color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            } else if (state.profiles.isEmpty()) {
                Text("还没有发言人（有新转写后自动建档）", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            } else {
                // Reached only with a non-empty list, so this line marks the shown profiles as the
                // last cached result.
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
                    // At most the first 20 profiles are listed, in the order the state holds them;
                    // tapping a row hands its profileId to the caller.
                    state.profiles.take(20).forEach { p ->
                        SpeakerProfileRow(profile = p, onClick = { onOpenProfile(p.profileId) })
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }

            // 声纹匹配建议（相似度 >= 60%）
            val sg = TranscriptController.suggestionsState.value
            // suggestionsState is read with .value during composition, which also subscribes the
            // card; the whole section is left out when the state is null or has no suggestions.
            if (sg != null && sg.suggestions.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text("声纹匹配建议", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // The range uses the first and last entries in list order, and toInt truncates, so
                // scores 0.917 and 0.604 read "91%~60%". The count is the full list size, even
                // though at most 15 rows are drawn below.
                Text("以下是 ${sg.suggestions.size} 组可能是同一个人的声音（相似度 ${(sg.suggestions[0].score * 100).toInt()}%~${(sg.suggestions.last().score * 100).toInt()}%），点“合并”确认；低于 60% 不提示。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // Only the first 15 suggestions get a row with its own merge button.
                sg.suggestions.take(15).forEach { s ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("${s.profileA.displayLabel} ↔ ${s.profileB.displayLabel} · ${(s.score * 100).toInt()}%", fontSize = 13.sp, modifier = Modifier.weight(1f))
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // mergeSpeakers returns a Boolean, which is mapped here to 0
                                    // for success and 1 for failure; both ids of the pair are
                                    // sent, A before B.
                                    val r = if (TranscriptController.mergeSpeakers(ctx, listOf(s.profileA.profileId, s.profileB.profileId))) 0 else 1
                                    // After a successful merge, suggestions are reloaded before
                                    // speakers, so both lists are fetched again after the change.
                                    if (r == 0) { Toast.makeText(ctx, "已合并", Toast.LENGTH_SHORT).show(); TranscriptController.refreshSuggestions(ctx); TranscriptController.refreshSpeakers(ctx) }
                                    else if (r == 2) { Toast.makeText(ctx, "已有合并建议，请到发言人详情「确认合并」", Toast.LENGTH_SHORT).show(); TranscriptController.refreshSuggestions(ctx) }
                                    else Toast.makeText(ctx, "合并失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        ) { Text("合并", fontSize = 12.sp) }
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Applies every suggestion through the controller and shows the returned count; a
                // result of 0 or less produces no toast.
                Button(
                    onClick = { scope.launch { val n = TranscriptController.applyAllSuggestions(ctx); if (n > 0) Toast.makeText(ctx, "已合并 $n 组", Toast.LENGTH_SHORT).show() } },
                    modifier = Modifier.height(36.dp)
                ) { Text("一键合并全部建议") }
            }
        }
    }
}

// ── Speakers card ───────────────────────────────────────────────────

/** Accessors for the speakers card's delegated state. */
private fun speakersState(
    stateDelegate: androidx.compose.runtime.MutableState<TranscriptController.SpeakersUiState>,
) = stateDelegate.value

private fun isExpanded(
    expandedDelegate: androidx.compose.runtime.MutableState<Boolean>,
) = expandedDelegate.value

private fun setExpanded(
    expandedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    expandedDelegate.value = value
}

/** One speaker profile: label, kind, counts, lock status and a manage action. */
@Composable
private fun SpeakerProfileRow(
    profile: SpeakerProfileDto,
    onClick: () -> Unit,
) {
    // Padding is applied after clickable, so it lies inside the touch target, and the whole row,
    // including the label on the right, responds to a tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = profile.displayLabel,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            // For kind KNOWN, 12 sentences, 3 sessions and status LOCKED this reads "已知 · 12 句 · 3
            // 段 · 已锁定". Any other kind shows 未知, and any other status adds nothing.
            Text(
                text = "${if (profile.kind == "KNOWN") "已知" else "未知"} · " +
                    "${profile.speakerCount} 句 · ${profile.sessionCount} 段" +
                    if (profile.status == "LOCKED") " · 已锁定" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        // Label only; the tap is handled by the row's clickable.
        Text(
            text = "管理",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
        )
    }
}

/**
 * Each action in this dialog calls the controller, then on success reloads this profile's detail
 * state and closes. A false result or an exception only shows a toast and leaves the dialog open.
 */
@Composable
private fun SpeakerProfileDialog(profile: SpeakerProfileDto, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val speakers by remember { TranscriptController.speakersState }
    // Seeded once from displayName, or from an empty string when it is null; remember has no key,
    // so the user's edits survive recomposition and a reloaded profile does not reset the field.
    var nameInput by remember { mutableStateOf(profile.displayName ?: "") }
    var showMergePicker by remember { mutableStateOf(false) }
    // Taken from the profile passed in, so the lock button toggles relative to the status at the
    // time the dialog was composed.
    val locked = profile.status == "LOCKED"
    // Merge targets come from the card's speakers state, not from the detail state. The profile
    // itself and MERGED profiles are excluded. A null or unloaded list yields no targets, which
    // shows the no-targets message.
    val others = speakers?.profiles.orEmpty().filter {
        it.profileId != profile.profileId && it.status != "MERGED"
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("管理人物：${profile.displayLabel}") },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                Text("起名字", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = nameInput,
                    onValueChange = { nameInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("这个人的名字") },
                    singleLine = true,
                )
                Spacer(Modifier.height(4.dp))
                Button(onClick = {
                    scope.launch {
                        // Surrounding spaces are stripped before sending, so an input of only
                        // spaces is sent as an empty name.
                        val trimmed = nameInput.trim()
                        val targetId = profile.profileId
                        val apiCall: suspend (String) -> Boolean = {
                            TranscriptController.renameSpeaker(context, targetId, it)
                        }
                        // Success shows a toast, reloads the query when one is set, then
                        // dismisses. A failed request only shows a toast.
                        try {
                            // renameSpeaker's Boolean chooses between the success path and a
                            // failure toast; anything it throws falls to the catch below.
                            val response = apiCall(trimmed)
                            if (response) {
                                toastMessage(context, "已保存")
                                // Reloading the detail state lets the screen behind the dialog
                                // show the new name; the reload call is made before the dialog is
                                // dismissed.
                                TranscriptController.openProfileDetail(context, profile.profileId)
                                onDismiss()
                            } else {
                                toastMessage(context, "保存失败")
                            }
                        } catch (error: Exception) {
                            // friendlyMessage prefixes the exception's message, or its class name
                            // when the message is null.
                            toastMessage(context, error.friendlyMessage(context))
                        }
                    }
                }) { Text("保存名字") }
                Spacer(Modifier.height(12.dp))
                Text("合并", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("把“${profile.displayLabel}”合并到另一个人物，合并后它的句子归对方。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                if (others.isEmpty()) {
                    Text("没有可合并的其他人物", fontSize = 13.sp)
                } else {
                    // Shows or hides the inline target list; this toggle appears only when at
                    // least one target exists.
                    TextButton(onClick = { showMergePicker = !showMergePicker }) {
                        Text(if (showMergePicker) "收起合并列表" else "选一个人合并进去")
                    }
                    if (showMergePicker) {
                        others.forEach { target ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        scope.launch {
                                            val targetId = target.profileId
                                            val sourceId = profile.profileId
                                            try {
                                                // The list passed to mergeSpeakers puts the chosen
                                                // target's id first and this profile's id second.
                                                val response = TranscriptController.mergeSpeakers(context, listOf(targetId, sourceId))
                                                if (response) {
                                                    toastMessage(context, "已合并到 ${target.displayLabel}")
                                                    // Reloads the detail for this dialog's profile id,
                                                    // which is the profile shown on the screen behind
                                                    // the dialog.
                                                    TranscriptController.openProfileDetail(context, profile.profileId)
                                                    onDismiss()
                                                } else {
                                                    toastMessage(context, "合并失败")
                                                }
                                            } catch (error: Exception) {
                                                toastMessage(context, error.friendlyMessage(context))
                                            }
                                        }
                                    }
                                    .padding(vertical = 6.dp),
                            ) {
                                Text("→ ${target.displayLabel}（${target.speakerCount} 句）", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (locked) "已锁定：后台处理不会覆盖" else "未锁定", Modifier.weight(1f), fontSize = 13.sp)
                    OutlinedButton(onClick = {
                        scope.launch {
                            // The request is the opposite of the composed status: an unlocked
                            // profile asks for true and a locked one asks for false. The toast
                            // reports the requested state.
                            val nextLocked = !locked
                            val targetId = profile.profileId
                            try {
                                val response = TranscriptController.lockSpeaker(context, targetId, nextLocked)
                                if (response) {
                                    toastMessage(context, if (nextLocked) "已锁定" else "已解锁")
                                    TranscriptController.openProfileDetail(context, profile.profileId)
                                    onDismiss()
                                } else {
                                    toastMessage(context, "操作失败")
                                }
                            } catch (error: Exception) {
                                toastMessage(context, error.friendlyMessage(context))
                            }
                        }
                    }) { Text(if (locked) "解锁" else "锁定") }
                }
                Spacer(Modifier.height(8.dp))
                Text("拆分功能将在后续版本提供（服务端接口已就绪）。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        },
    )
}

/**
 * Each candidate tap runs assignSpeakerOnce, which closes the dialog only when the assignment
 * succeeds.
 */
@Composable
fun AssignSpeakerDialog(
    utteranceId: String,
    currentLabel: String,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val speakers by remember { TranscriptController.speakersState }

    // 弹出前确保名单已加载
    LaunchedEffect(Unit) {
        // isNullOrEmpty covers both a state that is still null and a loaded but empty list; a
        // non-empty list already in the state is used without reloading.
        if (speakers?.profiles.isNullOrEmpty()) {
            TranscriptController.refreshSpeakers(ctx)
        }
    }

    // 候选列表：所有 profile（不含 MERGED 状态）
    val candidates = speakers?.profiles
        ?.filter { it.status != "MERGED" } ?: emptyList()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("分配说话人") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    text = "当前：$currentLabel",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(modifier = Modifier.height(8.dp))

                // Candidates leave out MERGED profiles but keep the current speaker; while the
                // list is empty, including during the initial load, this message is shown instead.
                if (candidates.isEmpty()) {
                    Text(
                        "没有可用的人物（请先配对服务器）",
                        fontSize = 14.sp,
                    )
                } else {
                    for (profile in candidates) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Each tap launches its own coroutine in the dialog's scope.
                                    scope.launch {
                                        assignSpeakerOnce(ctx, utteranceId, profile, onDismiss)
                                    }
                                }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Text(
                                text = "${profile.displayLabel}（${profile.speakerCount} 句）",
                                fontSize = 15.sp,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
    )
}

/** 单次分配逻辑：调 server，成功后刷新会话与说话人 */
private suspend fun assignSpeakerOnce(
    ctx: Context,
    utteranceId: String,
    profile: SpeakerProfileDto,
    onDismiss: () -> Unit,
) {
    // check throws IllegalStateException when assignUtterance returns false. A false result and a
    // thrown exception therefore both end in the log call below and leave the dialog open. The
    // refresh and the dismissal happen only on success.
    try {
        // assignUtterance reopens the session shown, which updates the bubble's speaker label.
        check(TranscriptController.assignUtterance(ctx, utteranceId, profile.profileId)) { "assign failed" }
        // 刷新 Tab 数据，更新说话人统计
        TranscriptController.refreshSpeakers(ctx)

        onDismiss()
    } catch (e: Exception) {
        // Failures on this path are only logged; the user sees no toast.
        android.util.Log.e("AssignSpeakerDialog", "assignUtteranceToSpeaker 失败", e)
    }
}

/*
 * Detail screen for one speaker profile: its summary, a manage dialog and
 * every sentence that the speaker said.
 */
@Composable
fun SpeakerDetailScreen(
    profileId: String,
    onBack: () -> Unit,
    onOpenTranscript: (sessionId: String, startMs: Int) -> Unit,
) {
    val context = LocalContext.current
    val state by remember { TranscriptController.profileDetailState }
    val scope = rememberCoroutineScope()
    var showManage by remember { mutableStateOf(false) }

    // Reload the profile every 30 seconds while the screen is shown.
    LaunchedEffect(profileId) {
        while (true) {
            TranscriptController.openProfileDetail(context, profileId)
            delay(30_000L)
        }
    }
    DisposableEffect(profileId) { onDispose { } }
    // The manage dialog can open only once a profile has loaded; it receives that loaded profile,
    // so its actions reload this same detail state.
    state?.profile?.let { profile ->
        if (showManage) {
            SpeakerProfileDialog(profile = profile, onDismiss = { showManage = false })
        }
    }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Spacer(modifier = Modifier.weight(1f))
            // A manual reload of the detail state, independent of the 30-second loop.
            TextButton(onClick = { scope.launch { TranscriptController.openProfileDetail(context, profileId) } }) { Text("刷新标签") }
            TextButton(onClick = { showManage = true }) { Text("管理") }
        }
        Spacer(modifier = Modifier.height(4.dp))

        // A local copy lets the checks below smart-cast the delegated state.
        val d = state
        if (d == null || d.loading) {
            Text(text = "加载中…", fontSize = 14.sp)
            // return@Column ends the Column's content early, so while loading only the button row
            // and this message are shown.
            return@Column
        }
        // Any error hides the profile summary and the sentence list entirely, leaving only the
        // button row and the message.
        if (d.error != null) {
            Text(text = "加载失败：" + d.error, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            return@Column
        }

        val profile = d.profile
        if (profile != null) {
            Text(text = profile.displayLabel, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            val kindText = if (profile.kind == "KNOWN") "已知人物" else "未知人物"
            val lockText = if (profile.status == "LOCKED") " · 已锁定" else ""
            // For an unknown, unlocked profile with 5 sentences in 2 sessions this reads "未知人物 · 共
            // 5 句 · 2 段".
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
            // Each row shows the session's start time, parsed from the server timestamp, and the
            // sentence's offset within that session; tapping a row passes the session id and that
            // offset to onOpenTranscript.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying rows by utteranceId lets Compose match each row to the same utterance
                // across the periodic reloads.
                items(d.utterances, key = { it.utteranceId }) { utterance ->
                    ListItem(
                        headlineContent = { Text(utterance.text, fontSize = 14.sp) },
                        supportingContent = {
                            Text("在 " + TranscriptFormat.formatSessionTime(TranscriptFormat.parseServerTimeMs(utterance.sessionStartedAt)) + " · " + TranscriptFormat.formatTimeMs(utterance.startOffsetMs), fontSize = 12.sp)
                        },
                        modifier = Modifier.clickable { onOpenTranscript(utterance.sessionId, utterance.startOffsetMs.toInt()) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ProfileUtteranceRow(
    utterance: ProfileUtteranceDto,
    onClick: () -> Unit
) {
    val startedAt = TranscriptFormat.formatSessionTime(
        TranscriptFormat.parseServerTimeMs(utterance.sessionStartedAt)
    )
    // Session date prefix is shown only when it could be formatted.
    val timeText = (if (startedAt.isNotBlank()) "$startedAt · " else "") +
        TranscriptFormat.formatTimeMs(utterance.startOffsetMs) + " ~ " +
        TranscriptFormat.formatTimeMs(utterance.endOffsetMs)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = timeText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = utterance.text,
                fontSize = 15.sp,
                lineHeight = 22.sp
            )
        }
    }
}

/**
 * A short-duration toast helper used by the manage dialog's actions and their error paths.
 */
private fun toastMessage(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

/** A short line for a failed request, e.g. "网络错误：timeout". */
private fun Exception.friendlyMessage(context: Context): String = "网络错误：" + (message ?: javaClass.simpleName)
