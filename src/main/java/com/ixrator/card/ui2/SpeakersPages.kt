package com.ixrator.card.ui2

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixrator.card.transcript.ProfileUtteranceDto
import com.ixrator.card.transcript.SpeakerProfileDto
import com.ixrator.card.transcript.SpeakerSuggestionDto
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptFormat
import com.ixrator.card.ui4.ManageSpeakerDialogLockRow
import com.ixrator.card.ui4.SpeakerLockRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * “人物”页面 —— 说话人列表 / 详情 / 管理。
 *
 *   - SpeakersListPage：顶部画像整理推荐 + 按 KNOWN/UNKNOWN 分组的画像列表。
 *     点击任一画像行 → 进入 SpeakerDetailPage。
 *   - SpeakerDetailPage：人物详情 —— 按录音分组的句子列表 + 管理入口。
 *       “管理”按钮打开 ManageSpeakerDialogV2：起名 / 合并；锁定的画像只显示一行锁定信息。
 *   - 两个页面在显示期间每 30 秒重新拉取一次数据。
 *
 * 数据流：
 *   - TranscriptController.speakersState / profileDetailState / suggestionsState
 */

// ──────────────────────────────────────────────
// 1. SpeakersListPage —— 画像列表
// ──────────────────────────────────────────────

@Composable
fun SpeakersListPage(
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both come from this composition. The scope's coroutines are cancelled when the page leaves
    // composition, and that includes a refresh started from the header button.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The controller's state holders are fetched once and kept across recompositions. Every later
    // read goes through .value, so the page always shows whatever the controller last stored.
    val speakersState = remember { TranscriptController.speakersState }
    val suggestionsState = remember { TranscriptController.suggestionsState }

    // Holds the suggestion ids hidden on this page. It uses remember, not rememberSaveable, so the
    // set starts empty each time the page enters composition and any hidden suggestion shows
    // again. It is passed on as a MutableState, so code below can replace the set.
    val ignoredSuggestionIds = remember { mutableStateOf(emptySet<String>()) }

    // 显示期间每 30 秒刷新一次 speakers 和 suggestions
    LaunchedEffect(Unit) {
        // The loop stops only when the effect is cancelled, which happens when the page leaves
        // composition; delay is the point where that cancellation takes hold. The first round runs
        // at once, speakers before suggestions, so the page loads on entry without waiting 30 s.
        while (true) {
            TranscriptController.refreshSpeakers(ctx)
            TranscriptController.refreshSuggestions(ctx)
            delay(30_000)
        }
    }

    // The 120.dp bottom padding lets the last profile row scroll up clear of the screen's bottom
    // edge.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp, top = 6.dp, end = 16.dp,
            bottom = 120.dp,
        ),
    ) {
        // ── 标题区 ───────────────────────────────
        item {
            SpeakersListHeader(
                onBack = onBack,
                scope = scope,
                ctx = ctx,
            )
        }

        // ── A. 画像整理推荐条 —— 没有就不渲染 ──
        val rawSuggestions = suggestionsState.value?.suggestions ?: emptyList()
        // The filter runs on every composition, so a suggestion the server sends again under an id
        // already in the set stays hidden. Example: suggestions s1, s2, s3 with ignored {s2} gives
        // [s1, s3].
        val visibleSuggestions = rawSuggestions.filter { s ->
            !ignoredSuggestionIds.value.contains(s.suggestionId)
        }
        // When no suggestion is visible, no item is emitted, and the list goes straight from the
        // header to the profile groups.
        if (visibleSuggestions.isNotEmpty()) {
            item {
                SuggestionsSection(
                    suggestions = visibleSuggestions,
                    scope = scope,
                    ctx = ctx,
                    ignoredSuggestionIds = ignoredSuggestionIds,
                )
            }
        }

        // ── B. 画像列表（按 KNOWN / UNKNOWN 分组，跳过 status=MERGED）──
        val loadState = speakersState.value
        // The order of branches matters. A null or loading state wins, so stale profiles are
        // hidden during a reload. "not_paired" comes before the empty check. Any other error with
        // no profiles falls to EmptyNotice, and only an error with profiles reaches the else
        // branch.
        when {
            loadState == null || loadState.loading -> item { LoadingNotice() }
            loadState.error == "not_paired" -> item { NotPairedNotice() }
            loadState.profiles.isEmpty() -> item { EmptyNotice() }
            else -> {
                // Profiles exist here, so the error is shown as a notice above them and does not
                // replace them.
                if (loadState.error != null) {
                    item { ErrorNotice() }
                }
                // Both groups drop MERGED profiles, and any kind other than the exact string
                // "KNOWN" counts as unknown. Example: A KNOWN, B KNOWN and MERGED, C UNKNOWN gives
                // known=[A] and unknown=[C].
                val known = loadState.profiles.filter {
                    it.kind == "KNOWN" && it.status != "MERGED"
                }
                val unknown = loadState.profiles.filter {
                    it.kind != "KNOWN" && it.status != "MERGED"
                }
                if (known.isNotEmpty()) {
                    // A title is emitted only for a non-empty group, so an empty group leaves no
                    // heading behind.
                    item { KnownHeader(known) }
                    // Keys carry a group prefix, e.g. "known:p7". profileIds must still be unique
                    // within a group, because LazyColumn rejects duplicate keys.
                    items(known.size, key = { "known:" + known[it].profileId }) { idx ->
                        KnownProfileItem(known, idx, onOpenProfile)
                    }
                }
                if (unknown.isNotEmpty()) {
                    item { UnknownHeader(unknown) }
                    // Same pattern as the known group, with its own "unknown:" prefix.
                    items(unknown.size, key = { "unknown:" + unknown[it].profileId }) { idx ->
                        UnknownProfileItem(unknown, idx, onOpenProfile)
                    }
                }
            }
        }
    }
}

@Composable
private fun SpeakersListHeader(
    onBack: () -> Unit,
    scope: CoroutineScope,
    ctx: Context,
) {
    // The back button sits on the left, and the weighted spacer pushes the refresh button to the
    // right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 返回
        TextButton(onClick = onBack) { BackLabel() }
        Spacer(Modifier.weight(1f))
        // A manual refresh runs in the page scope in the same order as the timed loop, speakers
        // then suggestions. It does not reset the 30 s timer, so a timed round may follow soon
        // after.
        TextButton(
            onClick = { scope.launch { TranscriptController.refreshSpeakers(ctx); TranscriptController.refreshSuggestions(ctx) } },
        ) { RefreshLabel() }
    }
}

@Composable
private fun SuggestionsSection(
    suggestions: List<SpeakerSuggestionDto>,
    scope: CoroutineScope,
    ctx: Context,
    ignoredSuggestionIds: MutableState<Set<String>>,
) {
    // The card holds the title and the suggestion content. The spacer after it lies outside the
    // card and separates the card from the profile groups.
    Ui2Card(padding = 12.dp) {
        Text("画像整理推荐", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Ui2.accent)
        Spacer(Modifier.height(6.dp))
        // Each row's 确认 / 忽略 and the 全部确认合并 button come from SpeakersListSuggestionsContent.
        with(SpeakersListSuggestionsContent(suggestions, scope, ctx, ignoredSuggestionIds)) { invoke() }
    }
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun NotPairedNotice() {
    Ui2Card(Modifier.fillMaxWidth(), padding = 16.dp) {
        Text("未绑定设备", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("通过绑定码绑定设备后，下方会显示你的人物档案。",
             color = Ui2.muted, fontSize = 13.sp, lineHeight = 20.sp)
    }
}

@Composable
private fun ErrorNotice() {
    Ui2Card(Modifier.fillMaxWidth(), padding = 12.dp) {
        Text("加载人物画像失败，请下拉下方再试",
             color = Ui2.muted, fontSize = 13.sp, lineHeight = 20.sp)
    }
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun KnownHeader(known: List<SpeakerProfileDto>) {
    // The count is the size of the filtered group, so merged profiles are not counted.
    GroupTitle(
        text = "已知人物档案 · 共 ${known.size} 个",
        modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
    )
}

@Composable
private fun KnownProfileItem(
    known: List<SpeakerProfileDto>,
    idx: Int,
    onOpenProfile: (String) -> Unit,
) {
    // idx comes from items(known.size), so it always lies within 0 until known.size. A tap hands
    // only the profileId to the caller.
    val p = known[idx]
    SpeakerProfileRowV2(profile = p, onClick = { onOpenProfile(p.profileId) })
}

@Composable
private fun UnknownHeader(unknown: List<SpeakerProfileDto>) {
    GroupTitle(
        text = "未知人物档案 · 共 ${unknown.size} 个",
        modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
    )
}

@Composable
private fun UnknownProfileItem(
    unknown: List<SpeakerProfileDto>,
    idx: Int,
    onOpenProfile: (String) -> Unit,
) {
    // Same as KnownProfileItem, indexed into the unknown group.
    val p = unknown[idx]
    SpeakerProfileRowV2(profile = p, onClick = { onOpenProfile(p.profileId) })
}

@Composable
private fun EmptyNotice() {
    Ui2Card(Modifier.fillMaxWidth(), padding = 16.dp) {
        Text("暂无人物档案", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("录音落盘 / 后台分析完成后，人物档案会自动出现在这里。",
             color = Ui2.muted, fontSize = 13.sp, lineHeight = 20.sp)
    }
}

@Composable
private fun LoadingNotice() {
    Ui2Card(Modifier.fillMaxWidth(), padding = 16.dp) {
        Text("加载中…", color = Ui2.muted, fontSize = 13.sp)
    }
}

@Composable private fun BackLabel() { Text("??????????") }
@Composable private fun RefreshLabel() { Text("????") }
@Composable private fun ManageLabel() { Text("????") }
@Composable private fun CloseLabel() { Text("????") }
@Composable private fun MergeConfirmLabel() { Text("合并") }
@Composable private fun IgnoreLabel() { Text("忽略") }

// 画像列表中的一行：卡片内一行可点击的 Ui2Row，下方留 6dp 间距
@Composable
private fun SpeakerProfileRowV2(profile: SpeakerProfileDto, onClick: () -> Unit) {
    // With zero card padding the clickable Ui2Row is not inset inside the card. The 6.dp spacer
    // after the card separates consecutive rows.
    Ui2Card(padding = 0.dp) {
        Ui2Row(minHeight = 58.dp, onClick = onClick) {
            SpeakerProfileRowV2Content(profile)
        }
    }
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun SpeakerProfileRowV2Content(profile: SpeakerProfileDto) {
    // A row shows only the display label. Kind, counts and lock status appear on the detail page.
    Text(profile.displayLabel, fontSize = 15.sp)
}

// ──────────────────────────────────────────────
// 2. SpeakerDetailPage —— 人物详情（管理入口）
// ──────────────────────────────────────────────

@Composable
fun SpeakerDetailPage(
    profileId: String,
    onBack: () -> Unit,
    onOpenTranscript: (String, Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // There is one detail state in the controller. openProfileDetail below fills it for profileId,
    // and the page reads it through .value.
    val detailState = remember { TranscriptController.profileDetailState }

    // Records only a request to open the dialog. The dialog appears when this flag is set and a
    // profile is also loaded.
    val showManage = remember { mutableStateOf<Boolean>(false) }

    // 显示期间每 30 秒重新拉取人物详情
    LaunchedEffect(profileId) {
        // The effect is keyed on profileId. If the page is recomposed with another id, the running
        // loop is cancelled and a new one starts with an immediate fetch for the new id.
        while (true) {
            TranscriptController.openProfileDetail(ctx, profileId)
            delay(30_000)
        }
    }
    DisposableEffect(profileId) {
        onDispose { }
    }

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
           verticalArrangement = Arrangement.Top,
           horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 返回
            TextButton(onClick = onBack) { BackLabel() }
            Spacer(Modifier.weight(1f))
            // Refresh fetches the speaker list first, then this profile's details. Refreshing
            // speakers also updates the list that the manage dialog offers as merge targets.
            TextButton(onClick = { scope.launch { TranscriptController.refreshSpeakers(ctx); TranscriptController.openProfileDetail(ctx, profileId) } }) { RefreshLabel() }
            // ★ 管理按钮 —— 打开 ManageSpeakerDialogV2（起名 / 合并 / 拆分）
            TextButton(onClick = { showManage.value = true }) { ManageLabel() }
        }

        // 头部：人物头像 + 名字 + 统计
        val data = detailState.value
        // Precedence is the same as on the list page: missing or loading data first, then an
        // error, then content. The error text is shown exactly as stored.
        if (data == null || data.loading) {
            Text("加载中…", fontSize = 14.sp)
        } else if (data.error != null) {
            Text("加载失败：${data.error}", color = Ui2.red, fontSize = 14.sp)
        } else {
            // When the data holds no profile, the header is skipped but the sentences below still
            // render.
            data.profile?.let { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SpeakerAvatar(name = p.displayLabel, size = 44.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(p.displayLabel, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        // Example: kind "KNOWN", status "LOCKED", speakerCount 12 and sessionCount
                        // 3 give "已知人物 · 共 12 句 · 3 段 · 已锁定". Any other status adds no suffix.
                        val kindStr = if (p.kind == "KNOWN") "已知人物" else "未知人物"
                        val statusSuffix = if (p.status == "LOCKED") " · 已锁定" else ""
                        Text("$kindStr · 共 ${p.speakerCount} 句 · ${p.sessionCount} 段$statusSuffix",
                             color = Ui2.muted, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text("以下是这个人说过的每一句话：点一句可跳到对应录音的转写（不会自动播放），边看边起名。",
                     color = Ui2.muted, fontSize = 12.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(8.dp))
            }

            // 句子列表（按 sessionId 分组）
            val utterances = data.utterances
            // An empty sentence list shows a single line of text instead of the LazyColumn.
            if (utterances.isEmpty()) {
                Text("还没有这句话的句子记录", color = Ui2.muted, fontSize = 14.sp)
            } else {
                // groupBy keeps groups in the order each sessionId first appears and keeps
                // sentence order within each group. The list therefore follows the order the
                // controller delivered.
                val grouped = utterances.groupBy { it.sessionId }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 40.dp),
                ) {
                    // Each session adds a header keyed "h:"+sessionId, then one item per sentence
                    // keyed by utteranceId. All of these share one LazyColumn, so utteranceIds
                    // must be unique across sessions and must not equal any header key.
                    grouped.forEach { (sid, list) ->
                        item(key = "h:" + sid) {
                            SessionHeader(ctx = ctx, sessionId = sid, items = list)
                        }
                        items(list.size, key = { list[it].utteranceId }) { idx ->
                            UtteranceItem(items = list, idx = idx, onOpenTranscript = onOpenTranscript)
                        }
                    }
                }
            }
        }
    }

    // 管理弹窗: after the page so that it lies above it and takes its taps.
    val manageProfile = detailState.value?.profile
    // If 管理 is tapped while the detail is still loading, the flag is set but nothing shows. The
    // dialog appears as soon as a profile arrives, with no second tap.
    if (manageProfile != null) {
        if (showManage.value) {
            ManageSpeakerDialogV2(
                profile = manageProfile,
                onDismiss = { showManage.value = false },
            )
        }
    }
}

@Composable
private fun SessionHeader(ctx: Context, sessionId: String, items: List<ProfileUtteranceDto>) {
    Spacer(Modifier.height(8.dp))
    // The header shows the raw sessionId and the number of sentences grouped under it.
    Text("$sessionId · ${items.size} 句", color = Ui2.muted, fontSize = 12.sp)
    Spacer(Modifier.height(4.dp))
}

@Composable
private fun UtteranceItem(items: List<ProfileUtteranceDto>, idx: Int, onOpenTranscript: (String, Int?) -> Unit) {
    val u = items[idx]
    // A tap passes sessionId and the raw sequenceNo to the caller. The row itself displays
    // sequenceNo plus one.
    ProfileUtteranceRowV2(utterance = u, onClick = { onOpenTranscript(u.sessionId, u.sequenceNo) })
}

/**
 * Shows the management dialog for one profile. Locked profiles get only the lock row; any other
 * profile gets a lock row, a name field with save, a merge-target list and the split row. Save and
 * merge hand off to saveSpeakerName and mergeSpeakers, which share busy, refresh the speaker list
 * on success and close through onDismiss.
 */
@Composable private fun ManageSpeakerDialogV2(profile: SpeakerProfileDto, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val speakersState = remember { TranscriptController.speakersState }

    // Starts from displayName, or empty when there is none. The remember call has no key, so typed
    // text survives recomposition, and the field is not reset if profile changes while the dialog
    // is open.
    val name = remember { mutableStateOf<String>(value = profile.displayName ?: "") }
    val showMergeList = remember { mutableStateOf<Boolean>(false) }
    // busy is shared with the lock rows and with the save and merge helpers. Each helper sets it
    // to true for the length of its server call, and the save button is disabled during that time.
    val busy = remember { mutableStateOf<Boolean>(false) }
    // Locked profiles get only the lock row (with unlocking): no rename, no merge.
    val isLocked = profile.status == "LOCKED"

    // Merge targets are every loaded profile except this one and any MERGED one. Example: A, B and
    // C (MERGED) with A open gives [B]. The list comes from the list state, so it is empty until
    // that list has loaded.
    val others = (speakersState.value?.profiles ?: emptyList()).filter {
        it.profileId != profile.profileId && it.status != "MERGED"
    }

    // The arguments are positional: the dismiss callback, the title, a footer lambda holding a
    // full-width close button, then the trailing body.
    Ui2Modal(
        onDismiss,
        "管理人物：" + profile.displayLabel,
        {
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { CloseLabel() }
        },
    ) {
        // The body scrolls on its own, so a long list of merge targets stays reachable inside the
        // modal.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // 锁定：提示与解锁
            if (isLocked) {
                Ui2Row(minHeight = 46.dp) {
                    LockedRowContent(scope, ctx, profile, onDismiss, busy)
                }
            } else {
                Ui2Row(minHeight = 46.dp) {
                    // ManageSpeakerDialogLockRow(...) returns a function, which is then applied to
                    // this RowScope, so its content is laid out inside the Ui2Row.
                    ManageSpeakerDialogLockRow(scope, ctx, profile, onDismiss, busy)(this)
                }
                // 起名
                Text("起名字", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { NameFieldLabel() },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Ui2.accent,
                        unfocusedBorderColor = Ui2.border,
                    ),
                )
                Spacer(Modifier.height(6.dp))
                // The save coroutine runs in the dialog's scope. If the dialog leaves composition
                // first, for example through the close button, the coroutine is cancelled.
                ModalPrimaryButton(
                    text = "保存名字",
                    enabled = !busy.value,
                    onClick = {
                        scope.launch {
                            saveSpeakerName(ctx, profile, onDismiss, busy, name)
                        }
                    },
                )

                Spacer(Modifier.height(12.dp))

                // 合并
                Text("合并", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text("把“${profile.displayLabel}”合并到另一个人物，合并后它的句子归对方。",
                     color = Ui2.muted, fontSize = 12.sp, lineHeight = 18.sp)
                // With no other profile available, a note replaces both the toggle and the rows.
                if (others.isEmpty()) {
                    Text("没有可合并的其他人物", color = Ui2.muted, fontSize = 13.sp)
                } else {
                    // The button flips the flag. The target rows below are composed only while the
                    // flag is true, and pressing again collapses them.
                    TextButton(onClick = {
                        showMergeList.value = !showMergeList.value
                    }) { MergeToggleLabel(showMergeList) }
                    if (showMergeList.value) {
                        // Tapping a row starts the merge of this profile into that target at once;
                        // there is no separate confirmation step.
                        others.forEach { target ->
                            Ui2Row(
                                onClick = {
                                    scope.launch { mergeSpeakers(ctx, target, profile, onDismiss, busy) }
                                },
                            ) {
                                MergeTargetContent(target)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                // 拆分
                Ui2Row(minHeight = 46.dp) {
                    SplitRowContent(scope, ctx, profile, onDismiss, busy)
                }
                Text("拆分功能将在后续版本提供。", color = Ui2.muted, fontSize = 12.sp)
            }
        }
    }
}

@Composable private fun NameFieldLabel() { Text("??????????") }
@Composable private fun MergeToggleLabel(showMergeList: MutableState<Boolean>) { Text("??????????") }
@Composable private fun MergeTargetContent(target: SpeakerProfileDto) {
    Text(target.displayLabel, fontSize = 14.sp)
}

/**
 * Declared as a RowScope extension so it can hand its receiver to the function that SpeakerLockRow
 * returns.
 */
@Composable private fun RowScope.LockedRowContent(scope: CoroutineScope, ctx: Context, profile: SpeakerProfileDto, onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    SpeakerLockRow(scope, ctx, profile, onDismiss, busy)(this)
}

/**
 * Lays out a weighted text column beside a button. scope, ctx, profile, onDismiss and busy are
 * accepted here but not read.
 */
@Composable private fun SplitRowContent(scope: CoroutineScope, ctx: Context, profile: SpeakerProfileDto, onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("拆分", fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(2.dp))
            Text("（拆分功能将在后续版本提供）", color = Ui2.muted, fontSize = 12.sp)
        }
        // 拆分尚未提供，按钮不做任何事
        TextButton(onClick = { }) {
            Text("开始", color = Ui2.accent, fontWeight = FontWeight.Medium, fontSize = 13.sp)
        }
    }
}

// ── 人物管理弹窗辅助 ──────────────────────────────────
private suspend fun saveSpeakerName(
    ctx: Context,
    profile: SpeakerProfileDto,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
) {
    val pid = profile.profileId
    // busy is set before the call and cleared after it, whatever the result, so a failed save
    // leaves the button enabled for a retry.
    busy.value = true
    // The name is trimmed before sending, so an all-space entry is sent as an empty string.
    val ok = TranscriptController.renameSpeaker(ctx, pid, name.value.trim())
    busy.value = false
    // On success the speaker list is refreshed before the dialog closes, so the list page and
    // later merge targets pick up the new label.
    if (ok) {
        Ui2Toast.show("已保存名字")
        TranscriptController.refreshSpeakers(ctx)
        onDismiss()
    } else {
        // On failure the dialog stays open and keeps the typed name, so the user can try again.
        Ui2Toast.show("保存失败，请重试")
    }
}

private suspend fun mergeSpeakers(
    ctx: Context,
    target: SpeakerProfileDto,
    profile: SpeakerProfileDto,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
    // Follows the same busy pattern as saveSpeakerName: set to true before the call and cleared
    // after it, whatever the result.
    busy.value = true
    // Arguments go target first, then the profile being merged away.
    val ok = TranscriptController.mergeSpeakers(ctx, listOf(target.profileId, profile.profileId))
    busy.value = false
    // On success the toast names the target, the speaker list is refreshed and the dialog closes.
    // On failure the dialog stays open.
    if (ok) {
        Ui2Toast.show("已合并到“${target.displayLabel}”")
        TranscriptController.refreshSpeakers(ctx)
        onDismiss()
    } else {
        Ui2Toast.show("合并失败，请重试")
    }
}
// ─────────────────────────────────────────────
// 3. ProfileUtteranceRowV2（内嵌在详情里）
//    每句时间 + 序号 + 文本，点击触发 onClick。
// ─────────────────────────────────────────────

@Composable
private fun ProfileUtteranceRowV2(
    utterance: ProfileUtteranceDto,
    onClick: () -> Unit,
) {
    Ui2Card(padding = 12.dp) {
        // indication = null removes the pressed-state visual. The whole column, both the time line
        // and the text, is the tap target.
        Column(modifier = Modifier.fillMaxWidth().clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null, onClick = onClick,
        )) {
            // Example: sequenceNo 0 shows as "第 1 句". Both times are formatted by TranscriptFormat
            // from offsets in milliseconds and joined with " ~ ".
            val meta = TranscriptFormat.formatTimeMs(utterance.startOffsetMs) +
                " ~ " + TranscriptFormat.formatTimeMs(utterance.endOffsetMs) +
                " · 第 ${utterance.sequenceNo + 1} 句"
            Text(meta, color = Ui2.muted, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            Text(utterance.text, fontSize = 15.sp, lineHeight = 22.sp)
        }
    }
    Spacer(Modifier.height(6.dp))
}
