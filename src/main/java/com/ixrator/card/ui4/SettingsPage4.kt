/*
 * Builds the settings screen as one scrolling column of grouped cards covering recording, pairing,
 * upload and transcription, AI organizing, playback, storage, version and diagnostics. Values come
 * from State held by RecordingController and TranscriptController or from Ui2Prefs and
 * PlaybackPrefs. Changes go back through the matching setter, usually followed by a Ui4Toast
 * confirmation. Sliders go through SliderSetting4, which keeps a local position and commits once
 * when a drag ends, while the page converts between the shown scale and the stored unit. An effect
 * loads the controller data on entry and refreshes it every 30 seconds while the page is composed;
 * the pairing dialog, interval dialog and update fold are page-level flags that the back key
 * closes first.
 */
package com.ixrator.card.ui4

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.PlaybackPrefs
import com.ixrator.card.RecordingController
import com.ixrator.card.StoragePolicy
import com.ixrator.card.VadKind
import com.ixrator.card.appinfo.VersionInfoCard
import com.ixrator.card.formatBytes
import com.ixrator.card.formatRecordingDate
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.ui2.GroupTitle
import com.ixrator.card.ui2.Ui2Prefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.ixrator.card.SleepPolicy
import com.ixrator.card.SleepSchedule
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Settings screen entry point. The caller supplies navigation through onBack, the diagnostic text
 * shown verbatim in the last card, and the copy action for it; everything else is read and written
 * through the controllers and preference objects.
 */
@Composable
fun SettingsPage4(
    onBack: () -> Unit,
    diagnosticText: String,
    onCopyDiagnostic: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is passed to every prefs and controller call below. The scope is tied to this
    // composition, so coroutines launched from it are cancelled when the page leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each `by` delegate reads a State held by a controller, so an update published there
    // recomposes the parts of this page that read it, with no manual refresh of the UI.
    val metrics by RecordingController.captureMetricsState
    val vadKind by RecordingController.vadKindState
    val hangover by RecordingController.hangoverMillisState
    val confirmRequired by RecordingController.confirmationRequiredMillisState
    val continuationRequired by RecordingController.continuationConfirmationRequiredMillisState
    val sleepSchedule by RecordingController.sleepScheduleState
    val uploadSummary by RecordingController.uploadSummaryState
    val recordings by RecordingController.recordingsState
    val interval by TranscriptController.transcriptionIntervalState

    // Each preference is read once when the page first composes and then held in local state. The
    // toggle handlers below update that state and persist it together, so the switch moves at once
    // without reading Ui2Prefs again.
    val autoUpload = remember { mutableStateOf(Ui2Prefs.autoUpload(context)) }
    val autoTranscribe = remember { mutableStateOf(Ui2Prefs.autoTranscribe(context)) }
    val transcribeModel = remember { mutableStateOf(Ui2Prefs.transcribeModel(context)) }
    val autoOrganize = remember { mutableStateOf(Ui2Prefs.autoOrganize(context)) }
    val organizeContext = remember { mutableStateOf(Ui2Prefs.organizeContext(context)) }
    val keepRevisions = remember { mutableStateOf(Ui2Prefs.keepRevisions(context)) }
    val autoCleanAudio = remember { mutableStateOf(Ui2Prefs.autoCleanAudio(context)) }

    // Page-level visibility flags and the text of the two dialogs. pairCode and intervalInput
    // outlive a dialog being closed, but the buttons that open the dialogs reset them first.
    var showPairDialog by remember { mutableStateOf(false) }
    var showIntervalDialog by remember { mutableStateOf(false) }
    var showUpdate by remember { mutableStateOf(false) }
    var pairCode by remember { mutableStateOf("") }
    var intervalInput by remember { mutableStateOf("") }

    // Enabled only while a dialog or the update fold is open, so a plain back press otherwise
    // falls through to outer handlers. One press closes a single item, in the order of the when
    // branches: with the update fold and the interval dialog both open, the first press closes the
    // dialog and the second collapses the fold.
    BackHandler(enabled = showPairDialog || showIntervalDialog || showUpdate) {
        when {
            showPairDialog -> showPairDialog = false
            showIntervalDialog -> showIntervalDialog = false
            showUpdate -> showUpdate = false
        }
    }

    // Keyed on Unit, so it runs once each time the page enters composition and is cancelled when
    // it leaves, which also ends the loop below. The loads run before the loop, so the cards have
    // data at once instead of after the first 30-second wait.
    LaunchedEffect(Unit) {
        RecordingController.loadSleepSchedule(context)
        RecordingController.refreshUploadSummary(context)
        RecordingController.refreshRecordings(context)
        TranscriptController.loadTranscriptionInterval(context)
        // 每 30 秒刷新一次上传情况和录音列表。
        while (true) {
            // delay suspends cancellably, so leaving the page stops the loop here rather than
            // after one more refresh.
            delay(30_000)
            RecordingController.refreshUploadSummary(context)
            RecordingController.refreshRecordings(context)
        }
    }

    // Recomputed only when the recordings State yields a new value, for example after one of the
    // periodic refresh calls, not on every recomposition.
    val storage = remember(recordings) { StoragePolicy.summarize(recordings) }
    // While capture is running, all three engine chips are drawn without a click handler, and the
    // hint text below switches to the locked message.
    val vadLocked = metrics.isCaptureRunning

    Box(modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            // 顶栏：返回按钮返回首页。
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back text with a fixed 72 dp width and no ripple indication; the click goes
                // straight to the caller's onBack.
                Text(
                    "‹ 返回",
                    color = Ui4.accent,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .width(72.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onBack,
                        ),
                )
                // The two equal-weight spacers split the free width evenly, so the title sits in
                // the middle.
                Spacer(Modifier.weight(1f))
                Text("设置", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // A full-width blank character in a box as wide as the back text balances the row,
                // so the title is centred on the screen and not on the leftover space.
                Text("　", modifier = Modifier.width(72.dp))
            }
            Spacer(Modifier.height(4.dp))

            // ============ 录音 ============
            GroupTitle("录音")
            // Recording card: engine choice, three timing sliders, segment length and the sleep
            // schedule fold.
            Ui4Card {
                Text("VAD 引擎", fontSize = 15.sp)
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip saves its VadKind through the controller. It is selected only when
                    // vadKind equals that value, so the highlight follows the controller state and
                    // not the last tap.
                    ChoiceChip4(
                        text = "Silero（推荐）",
                        selected = vadKind == VadKind.SILERO,
                        enabled = !vadLocked,
                        onClick = {
                            RecordingController.setVadKind(VadKind.SILERO)
                            Ui4Toast.show("已切换 VAD 引擎：Silero")
                        },
                    )
                    ChoiceChip4(
                        text = "WebRTC",
                        selected = vadKind == VadKind.WEBRTC,
                        enabled = !vadLocked,
                        onClick = {
                            RecordingController.setVadKind(VadKind.WEBRTC)
                            Ui4Toast.show("已切换 VAD 引擎：WebRTC")
                        },
                    )
                    ChoiceChip4(
                        text = "Energy",
                        selected = vadKind == VadKind.ENERGY,
                        enabled = !vadLocked,
                        onClick = {
                            RecordingController.setVadKind(VadKind.ENERGY)
                            Ui4Toast.show("已切换 VAD 引擎：Energy")
                        },
                    )
                }
                // Shows the locked explanation while capture runs and the engine description
                // otherwise.
                Text(
                    text = if (vadLocked) "录音中不可切换 VAD 引擎，停止录音后可修改。"
                    else "人声检测引擎。Silero 最准（默认），WebRTC 更快，Energy 最简单。",
                    fontSize = 11.5.sp,
                    lineHeight = 17.sp,
                    color = Ui4.muted,
                    modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
                )
                // VAD 灵敏度按 hangover 毫秒数 / 10 显示。
                val hangoverSensitivity = (hangover / 10f)
                // Example: a hangover of 350 ms shows as 35. Releasing the slider at 42.4 stores
                // (42.4 × 10).roundToInt() = 424 ms. The 0..100 range therefore covers 0..1000 ms
                // of stored hangover.
                SliderSetting4(
                    icon = "静",
                    title = "VAD 灵敏度",
                    value = hangoverSensitivity,
                    range = 0f..100f,
                    steps = 0,
                    description = "人声检测的敏感程度（0~100）。数值越高，越短的停顿也会被当成「一句话说完」，越容易切段。",
                    format = { it.roundToInt().toString() },
                    onChange = {
                        RecordingController.setHangoverMillis((it * 10f).roundToInt())
                        Ui4Toast.show("VAD 灵敏度已保存")
                    },
                )
                // 静音阈值：底层 200..5000ms 映射为 -60..-20 dB 显示。
                val confirmationDb =
                    -60f + ((confirmRequired - 200f) / 4800f) * 40f
                // Linear map in both directions. A stored 2600 ms shows as -60 + (2400 / 4800) ×
                // 40 = -40 dB. Releasing at -40 dB stores 200 + (20 / 40) × 4800 = 2600 ms. The
                // ends -60 and -20 dB map to 200 and 5000 ms.
                SliderSetting4(
                    icon = "确",
                    title = "静音阈值",
                    value = confirmationDb,
                    range = -60f..-20f,
                    steps = 0,
                    description = "环境比较吵时往低调。用网页版的 -60~-20 dB 刻度显示，对应底层「确认开口所需时长」200~5000 毫秒。",
                    format = { "${it.roundToInt()} dB" },
                    onChange = {
                        val millis = 200f + ((it + 60f) / 40f) * 4800f
                        RecordingController.setConfirmationRequiredMillis(millis.roundToInt())
                        Ui4Toast.show("静音阈值已保存")
                    },
                )
                // Stored in milliseconds and snapped to the nearest 100 ms, both in the label and
                // in the value saved. Releasing at 1234 gives 12.34 → 12 → 1200 ms, and 1250
                // rounds up to 1300 ms.
                SliderSetting4(
                    icon = "续",
                    title = "续接确认",
                    value = continuationRequired.toFloat(),
                    range = 100f..5000f,
                    steps = 0,
                    description = "刚说完一句又很快接上时，多短的间隔算同一段话。调大更不容易断句，调小更灵敏。",
                    format = { "${(it / 100f).roundToInt() * 100} ms" },
                    onChange = {
                        val snapped = (it / 100f).roundToInt() * 100
                        RecordingController.setContinuationConfirmationRequiredMillis(snapped)
                        Ui4Toast.show("续接确认已保存")
                    },
                )
                // 分段时长（每段录音上限，分钟）。
                val segmentMinutes = Ui2Prefs.segmentMinutes(context)
                // segmentMinutes is read from Ui2Prefs directly during composition, not held in
                // remembered state. Snapping is to steps of 5: releasing at 37 gives 7.4 → 7 → 35
                // minutes, and 38 gives 40.
                SliderSetting4(
                    icon = "段",
                    title = "分段时长（分钟）",
                    value = segmentMinutes.toFloat(),
                    range = 5f..120f,
                    steps = 0,
                    description = "每段录音的分段上限（分钟），到点自动切新段并封口。说话时间长可以调大一点。",
                    format = { "${((it / 5f).roundToInt() * 5)} 分钟" },
                    onChange = {
                        val snapped = (it / 5f).roundToInt() * 5
                        Ui2Prefs.setSegmentMinutes(context, snapped)
                        Ui4Toast.show("分段时长已保存")
                    },
                )
                Spacer(Modifier.height(6.dp))
                // The fold receives the controller's schedule and keys its own input state on the
                // schedule's fields, so a reload here resets those inputs.
                SleepFold4(schedule = sleepSchedule)
            }

            // ============ 配对 ============
            Spacer(Modifier.height(16.dp))
            GroupTitle("配对")
            Ui4Card {
                // All three pairing rows switch wording and colour on uploadSummary.paired, so
                // they change together when the summary is refreshed after pairing or by the
                // 30-second loop.
                SettingInfoRow4(
                    title = "配对状态",
                    value = if (uploadSummary.paired) "已配对 ✓" else "未配对",
                    valueColor = if (uploadSummary.paired) Ui4.green else Ui4.red,
                    desc = "手机与服务器的连接状态。配对成功后，录音会实时上传。",
                    icon = "📶",
                )
                // These counts come from uploadSummary, not from the recordings list, so they
                // change only when refreshUploadSummary runs.
                SettingInfoRow4(
                    title = "上传情况",
                    value = "待上传 ${uploadSummary.pending} · 上传中 ${uploadSummary.uploading} · 已上传 ${uploadSummary.verified}",
                    desc = "当前待上传、正在上传和已经上传的录音段数量。",
                    icon = "⇅",
                )
                SettingInfoRow4(
                    title = "服务器",
                    value = if (uploadSummary.paired) "广州节点 · 已连接" else "未配对",
                    desc = if (uploadSummary.paired) "录音实时上传到的服务器：广州轻量节点。"
                    else "尚未配对：录音暂存在手机本地，配对成功后开始上传。",
                    valueColor = if (uploadSummary.paired) Ui4.green else Ui4.red,
                    icon = "🖥",
                )
                // Clears any earlier code before opening the dialog, so a failed attempt's text is
                // not shown again.
                SettingTextRow4(
                    title = "重新配对",
                    value = "",
                    description = "配对失败、配对码过期或换手机时使用。重新配对期间旧连接会断开。",
                    onClick = {
                        pairCode = ""
                        showPairDialog = true
                    },
                )
            }

            // ============ 上传与转写 ============
            Spacer(Modifier.height(16.dp))
            GroupTitle("上传与转写")
            Ui4Card {
                // Same pattern as the other toggles: local state, then the persisted preference,
                // then a toast.
                SettingToggleRow4(
                    title = "自动上传",
                    checked = autoUpload.value,
                    onChange = {
                        autoUpload.value = it
                        Ui2Prefs.setAutoUpload(context, it)
                        Ui4Toast.show(if (it) "已开启自动上传" else "已关闭自动上传")
                    },
                    description = "录音一停就实时传到轻量服务器，不等、不攒。轻量服务器很便宜，实时传不会多花钱。",
                )
                // With no interval loaded yet, the slider and the custom dialog both start from 30
                // minutes.
                val intervalMinutes = interval ?: 30
                // A value set through the custom dialog can fall outside the slider's range. For
                // example, 5 minutes shows the thumb and label at 10, and 600 shows them at 240;
                // the stored value is unchanged until the slider is released.
                val sliderValue = intervalMinutes.toFloat().coerceIn(10f, 240f)
                // Every slider change launches its own coroutine, because applyTranscriptionInterval
                // is called from a coroutine here.
                SliderSetting4(
                    icon = "钟",
                    title = "转写间隔",
                    value = sliderValue,
                    range = 10f..240f,
                    steps = 0,
                    description = "每隔多久把新录音送去 AI 转写一次。显卡按开机时间计费，攒一批一起转更省钱；拖到 10~240 分钟，或点下方自定义。",
                    format = { "${it.toInt()} 分钟" },
                    onChange = { scope.launch { applyTranscriptionInterval(context, it) } },
                )
                // Pre-fills the dialog with the current interval, or 30 if none is loaded, as text
                // to edit.
                SettingTextRow4(
                    title = "自定义间隔（1~1440 分钟）",
                    value = "",
                    description = "滑块范围 10~240 分钟，想设更小或更大，点这里输入 1~1440 分钟。",
                    onClick = {
                        intervalInput = (interval ?: 30).toString()
                        showIntervalDialog = true
                    },
                )
                SettingToggleRow4(
                    title = "自动转写",
                    checked = autoTranscribe.value,
                    onChange = {
                        autoTranscribe.value = it
                        Ui2Prefs.setAutoTranscribe(context, it)
                        Ui4Toast.show(if (it) "已开启自动转写" else "已关闭自动转写")
                    },
                    description = "打开后，每隔上面的“转写间隔”时间，自动把新录音送去转文字，不用手动操作。",
                )
                Text("转写模型", fontSize = 15.sp)
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The chip compares the stored string and saves that same string. A stored
                    // value matching neither literal leaves both chips unselected.
                    ChoiceChip4(
                        text = "Qwen-Audio（推荐）",
                        selected = transcribeModel.value == "Qwen-Audio",
                        onClick = {
                            transcribeModel.value = "Qwen-Audio"
                            Ui2Prefs.setTranscribeModel(context, "Qwen-Audio")
                            Ui4Toast.show("转写模型：Qwen-Audio")
                        },
                    )
                    ChoiceChip4(
                        text = "SenseVoice",
                        selected = transcribeModel.value == "SenseVoice",
                        onClick = {
                            transcribeModel.value = "SenseVoice"
                            Ui2Prefs.setTranscribeModel(context, "SenseVoice")
                            Ui4Toast.show("转写模型：SenseVoice")
                        },
                    )
                }
                Text(
                    text = "语音转文字用的模型。Qwen-Audio 更准，SenseVoice 更快更省。",
                    fontSize = 11.5.sp,
                    lineHeight = 17.sp,
                    color = Ui4.muted,
                    modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Calls the retry directly on the main thread and shows its toast without
                    // waiting for any result.
                    Ui4OutlinePill(
                        text = "立即上传",
                        onClick = {
                            RecordingController.manualRetryUploads(context)
                            Ui4Toast.show("已触发上传")
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // The toast appears only after triggerTranscriptionNow has the server's answer.
                    // The upload button beside it calls its retry directly and shows its toast at once.
                    Ui4PrimaryPill(
                        text = "立即转写",
                        onClick = {
                            scope.launch {
                                // Launched in the page's remembered scope, so this call is
                                // cancelled if the page leaves composition before it finishes.
                                triggerTranscriptionNow(context)
                            }
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
                Text(
                    text = "平时录音是实时上传的；“立即上传”用于漏传、断网重连后手动补传；“立即转写”对已上传但还没转写的录音马上开始转文字。",
                    fontSize = 11.5.sp,
                    lineHeight = 17.sp,
                    color = Ui4.muted,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            // ============ AI 整理 ============
            Spacer(Modifier.height(16.dp))
            GroupTitle("AI 整理")
            Ui4Card {
                // Same toggle pattern, persisted through Ui2Prefs.setAutoOrganize.
                SettingToggleRow4(
                    title = "自动整理",
                    checked = autoOrganize.value,
                    onChange = {
                        autoOrganize.value = it
                        Ui2Prefs.setAutoOrganize(context, it)
                        Ui4Toast.show(if (it) "已开启自动整理" else "已关闭自动整理")
                    },
                    description = "转写完成后自动整理：生成总结、标签、情绪和待办日程想法。",
                )
                Text("整理上下文", fontSize = 15.sp)
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The three chips store the keys "today", "week" and "all". Selection is an
                    // exact string match on the held state, so any other stored key shows no chip
                    // selected.
                    ChoiceChip4(
                        text = "仅当天",
                        selected = organizeContext.value == "today",
                        onClick = {
                            organizeContext.value = "today"
                            Ui2Prefs.setOrganizeContext(context, "today")
                            Ui4Toast.show("整理上下文：仅当天")
                        },
                    )
                    ChoiceChip4(
                        text = "当天 + 近 7 天",
                        selected = organizeContext.value == "week",
                        onClick = {
                            organizeContext.value = "week"
                            Ui2Prefs.setOrganizeContext(context, "week")
                            Ui4Toast.show("整理上下文：当天 + 近 7 天")
                        },
                    )
                    ChoiceChip4(
                        text = "全部日记 + 日程",
                        selected = organizeContext.value == "all",
                        onClick = {
                            organizeContext.value = "all"
                            Ui2Prefs.setOrganizeContext(context, "all")
                            Ui4Toast.show("整理上下文：全部日记 + 日程")
                        },
                    )
                }
                Text(
                    text = "整理时参考哪些内容：只参考当天，还是近 7 天、所有日记和日程。",
                    fontSize = 11.5.sp,
                    lineHeight = 17.sp,
                    color = Ui4.muted,
                    modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
                )
                SettingToggleRow4(
                    title = "保留修订记录",
                    checked = keepRevisions.value,
                    onChange = {
                        keepRevisions.value = it
                        Ui2Prefs.setKeepRevisions(context, it)
                        Ui4Toast.show(if (it) "已开启修订记录" else "已关闭修订记录")
                    },
                    description = "你手动改过的句子都会存档，以后 AI 整理会参考你的改法。",
                )
            }

            // ============ 播放 ============
            // 默认倍速和句子高亮，存在 PlaybackPrefs。
            Spacer(Modifier.height(16.dp))
            GroupTitle("播放")
            Ui4Card {
                // Read from PlaybackPrefs during composition with no remembered copy. The value
                // saved is the raw slider position, not snapped, while the label rounds to two
                // decimals; for example, 1.3719 is stored but shows as 1.37×.
                val defaultSpeed = PlaybackPrefs.defaultSpeed(context)
                SliderSetting4(
                    icon = "▶",
                    title = "默认倍速",
                    value = defaultSpeed,
                    range = 0.5f..3.0f,
                    steps = 0,
                    description = "播放录音的默认速度（0.5 倍慢放 ~ 3 倍快进）。播放时也能在悬浮小窗里随时调。",
                    format = { "%.2f×".format(it) },
                    onChange = {
                        PlaybackPrefs.setDefaultSpeed(context, it)
                        Ui4Toast.show("默认倍速已保存")
                    },
                )
                // Remembered inside the card's content, so it is read from PlaybackPrefs once and
                // then kept locally while the page stays composed.
                val sentenceHighlight = remember { mutableStateOf(PlaybackPrefs.sentenceHighlight(context)) }
                SettingToggleRow4(
                    title = "播放时句子高亮",
                    checked = sentenceHighlight.value,
                    onChange = {
                        sentenceHighlight.value = it
                        PlaybackPrefs.setSentenceHighlight(context, it)
                        Ui4Toast.show(if (it) "已开启句子高亮" else "已关闭句子高亮")
                    },
                    description = "播放到哪一句，转写里对应的句子就高亮，方便跟着看。",
                )
            }

            // ============ 存储 ============
            Spacer(Modifier.height(16.dp))
            GroupTitle("存储")
            Ui4Card {
                // 本地占用：数字 + 进度条 + 说明
                Column(Modifier.fillMaxWidth()) {
                    // Header row of the local-usage block, built inline because it is followed by
                    // a progress bar instead of a plain description.
                    Row(
                        Modifier.fillMaxWidth().height(46.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        IconBox("存", Ui4.green)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "本地占用",
                            modifier = Modifier.weight(1f),
                            fontSize = 15.sp,
                        )
                        Text(
                            formatBytes(storage.totalBytes),
                            color = Ui4.green,
                            fontSize = 12.5.sp,
                        )
                    }
                    // The fraction is measured against 1 GiB (1024³ bytes) and clamped. For
                    // example, 512 MiB gives 0.5, and 2 GiB gives 2.0, clamped to 1 so the bar
                    // stays full.
                    val usedFraction = (storage.totalBytes / (1024f * 1024f * 1024f)).coerceIn(0f, 1f)
                    Ui4Bar(fraction = usedFraction, modifier = Modifier.padding(start = 38.dp))
                    Text(
                        text = "录音文件和转写缓存占用的手机空间，按 1 GB 上限估算。",
                        fontSize = 11.5.sp,
                        lineHeight = 17.sp,
                        color = Ui4.muted,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
                // Shows a dash when the summary has no oldest start time, such as with an empty
                // recordings list.
                SettingInfoRow4(
                    title = "最早记录",
                    value = storage.oldestStartedAtMillis?.let { formatRecordingDate(it) } ?: "—",
                    desc = "最早一条录音的日期。",
                    icon = "早",
                )
                // The count comes from uploadSummary and the size from the storage summary, so the
                // two halves can briefly differ between their refreshes.
                SettingInfoRow4(
                    title = "待上传 / 待转写",
                    value = "${uploadSummary.pending} 条 · ${formatBytes(storage.pendingUploadBytes)}",
                    desc = "已经录好、正在等上传或转写的录音数量与预计大小。",
                    icon = "待",
                )
                // Only the preference is written here; whatever reads it to remove files is
                // outside this page.
                SettingToggleRow4(
                    title = "自动清理旧音频",
                    checked = autoCleanAudio.value,
                    onChange = {
                        autoCleanAudio.value = it
                        Ui2Prefs.setAutoCleanAudio(context, it)
                        Ui4Toast.show(if (it) "已开启自动清理" else "已关闭自动清理")
                    },
                    description = "确认录音已经上传并转写成功后，自动删除手机上的旧录音文件，省空间。默认关闭。",
                )
            }

            // ============ 关于 ============
            Spacer(Modifier.height(16.dp))
            GroupTitle("关于")
            Ui4Card {
                // Shown with no onClick, so this row is not clickable.
                SettingTextRow4(
                    title = "版本",
                    value = "0.11.18",
                    description = "当前安装的版本号。",
                )
                // 点击「更新说明」才展开本版更新说明。
                SettingTextRow4(
                    title = "更新说明",
                    value = if (showUpdate) "点击收起" else "点击展开",
                    description = "点下方卡片查看本版更新了什么、要验收什么。",
                    onClick = { showUpdate = !showUpdate },
                )
            }
            // 服务器上的最新版本说明；连不上时显示内置说明。
            Spacer(Modifier.height(8.dp))
            // Drawn in every state of showUpdate; only the built-in update fold below depends on
            // the flag.
            VersionInfoCard()
            // Drawn with open = true, so visibility rests on showUpdate alone, and toggling the
            // fold's header closes it the same way the row or the back key does.
            if (showUpdate) {
                Spacer(Modifier.height(8.dp))
                Ui4Fold(
                    open = true,
                    onToggle = { showUpdate = false },
                    icon = "🆕",
                    rail = Ui4.gray,
                    title = UpdateContentV4.title,
                    content = { UpdateContentV4.sections.forEach { UpdateSection4(it) } },
                )
                Spacer(Modifier.height(12.dp))
            } else {
                // Keeps the gap above the diagnostics card when the fold is hidden.
                Spacer(Modifier.height(8.dp))
            }

            // 诊断信息卡。
            Ui4Card {
                // Diagnostic card: the caller's text, a copy action, and a speaker-model
                // self-check whose state lives only in this card.
                Text("诊断信息", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(
                    text = diagnosticText,
                    modifier = Modifier.padding(top = 6.dp),
                    fontSize = 11.5.sp,
                    color = Ui4.muted,
                    lineHeight = 17.sp,
                )
                Spacer(Modifier.height(8.dp))
                // The copy is done entirely by the caller's onCopyDiagnostic; the page passes the
                // text it shows and nothing else.
                Ui4OutlinePill(
                    text = "复制诊断信息",
                    onClick = onCopyDiagnostic,
                )
                Spacer(Modifier.height(8.dp))
                // 发言人模型自检：运行中不重复触发，结果显示在按钮下方。
                val checking = remember { mutableStateOf(false) }
                // Starts with a placeholder message, so the result line is visible before the
                // first run. Both states are remembered here and return to their initial values
                // when the page is composed again.
                val selfCheckResult = remember { mutableStateOf<String?>("上次自检：未运行") }
                // The label follows checking, and taps while checking is true do nothing, so only
                // one self-check runs at a time.
                Ui4OutlinePill(
                    text = if (checking.value) "自检中…" else "发言人模型自检",
                    onClick = {
                        if (!checking.value) {
                            // The flag is set before launching so a quick second tap is ignored.
                            // The old result is set to null so its text disappears while the check
                            // runs.
                            checking.value = true
                            selfCheckResult.value = null
                            scope.launch {
                                // runSpeakerSelfCheck receives both state holders. The button
                                // returns to its idle label and accepts taps again only once
                                // checking is set back to false.
                                runSpeakerSelfCheck(context, selfCheckResult, checking)
                            }
                        }
                    },
                )
                // Nothing is drawn while the result is null, which covers the time a check is
                // running.
                selfCheckResult.value?.let { result ->
                    Text(
                        text = result,
                        modifier = Modifier.padding(top = 6.dp),
                        fontSize = 11.5.sp,
                        color = Ui4.muted,
                        lineHeight = 17.sp,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
        // Placed after the scrolling column inside the Box, so toasts draw above the content,
        // pinned to the bottom centre.
        Ui4ToastHost(modifier = Modifier.align(Alignment.BottomCenter))
    }

    // The dialogs sit outside the Box because AlertDialog shows in its own window, so their place
    // in the layout does not affect where they appear.
    if (showPairDialog) {
        PairDialog4(
            code = pairCode,
            onCodeChange = { pairCode = it },
            onDismiss = { showPairDialog = false },
            onConfirm = {
                val code = pairCode.trim()
                if (code.isBlank()) {
                    // A code that is blank after trimming shows a toast and keeps the dialog open,
                    // and no pairing call is made.
                    Ui4Toast.show("请填写配对码。")
                } else {
                    // pairWithServer runs in its own scope, not tied to this composition, so the
                    // pairing call keeps running even if the page leaves composition before it
                    // returns. The upload summary is refreshed after every pairing result.
                    RecordingController.pairWithServer(context, code) { ok, message ->
                        if (ok) {
                            // On success the dialog closes and the code is cleared. On failure
                            // both stay, so the user can correct and resend the code; an empty
                            // failure message falls back to a generic text.
                            showPairDialog = false
                            pairCode = ""
                            Ui4Toast.show("配对成功")
                        } else Ui4Toast.show(message.ifEmpty { "配对失败。" })
                        // Runs after either outcome, so the pairing rows reflect the new state
                        // without waiting for the 30-second loop.
                        RecordingController.refreshUploadSummary(context)
                    }
                }
            },
        )
    }

    // Input is validated here, not in the dialog; the dialog itself accepts any text.
    if (showIntervalDialog) {
        IntervalDialog4(
            input = intervalInput,
            onInputChange = { intervalInput = it },
            onDismiss = { showIntervalDialog = false },
            onConfirm = {
                val minutes = intervalInput.trim().toIntOrNull()
                if (minutes == null || minutes < 1 || minutes > 1440) {
                    // Reached for input such as "abc", "0" or "1441". The dialog stays open with
                    // the typed text, so it can be corrected; "1" and "1440" pass.
                    Ui4Toast.show("请输入 1 到 1440 分钟之间的数字。")
                } else {
                    // The dialog closes and the toast shows only after the save has its answer.
                    scope.launch {
                        // The save runs in the page's scope, so leaving the page mid-save cancels
                        // it, and the dialog flag is then not cleared here.
                        saveTranscriptionMinutes(context, minutes)
                        showIntervalDialog = false
                    }
                }
            },
        )
    }
}

/** 带右侧取值文字的设置行，可选点击。 */
@Composable
private fun SettingTextRow4(
    title: String,
    value: String,
    description: String,
    onClick: (() -> Unit)? = null,
) {
    // The row becomes clickable only when onClick is given. Read-only rows such as the version row
    // get no click handling or ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBox("ⓘ", Ui4.muted)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp)
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = Ui4.muted,
            )
        }
        // An empty value hides the right-hand text completely, which is how action rows like
        // re-pairing show only title and description.
        if (value.isNotEmpty()) {
            Text(
                value,
                color = Ui4.muted,
                fontSize = 12.5.sp,
            )
        }
    }
}

/** 配对码输入对话框。 */
@Composable
private fun PairDialog4(
    code: String,
    onCodeChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Stateless dialog: the code and all three actions belong to the caller. Dismissing by tapping
    // outside or by back calls the same onDismiss as the cancel pill.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("配对服务器", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
        shape = RoundedCornerShape(18.dp),
        text = {
            Column {
                Text("填写服务器下方显示的配对码。")
                Spacer(Modifier.height(10.dp))
                // PasswordVisualTransformation masks only what is displayed; onCodeChange still
                // receives the typed characters unchanged.
                OutlinedTextField(
                    value = code,
                    onValueChange = onCodeChange,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("粘贴 12 位 dots 配对码") },
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
        },
        confirmButton = {
            Ui4PrimaryPill("保存配对码", onClick = onConfirm)
        },
        dismissButton = {
            Ui4OutlinePill(text = "取消", onClick = onDismiss)
        },
        containerColor = Ui4.cardStrong,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = Ui4.muted,
    )
}

/** 转写间隔自定义输入对话框。 */
@Composable
private fun IntervalDialog4(
    input: String,
    onInputChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Same stateless structure as the pairing dialog. The entered text goes back through
    // onInputChange, and onConfirm does the range check.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("转写间隔（分钟）", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
        shape = RoundedCornerShape(18.dp),
        text = {
            Column {
                Text("输入 1~1440 分钟，°整理会按新设置执行。")
                Spacer(Modifier.height(10.dp))
                // A single-line field with no keyboard or input filter, so non-digit text can
                // reach onConfirm and is rejected there.
                OutlinedTextField(
                    value = input,
                    onValueChange = onInputChange,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            Ui4PrimaryPill("保存", onClick = onConfirm)
        },
        dismissButton = {
            Ui4OutlinePill(text = "取消", onClick = onDismiss)
        },
        containerColor = Ui4.cardStrong,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = Ui4.muted,
    )
}

/**
 * Shared slider wrapper for every setting on this page. Each caller converts between its stored
 * unit and the shown scale in value, format and onChange, while this wrapper only decides when a
 * value is committed.
 */
@Composable
private fun SliderSetting4(
    icon: String,
    title: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    description: String,
    format: (Float) -> String,
    onChange: (Float) -> Unit,
) {
    // Local slider position, reset whenever the incoming value changes
    var local by remember(value) { mutableStateOf(value) }
    // The slider moves only the local copy while dragging; onChange receives the final local
    // value once, so intermediate positions are never committed.
    SettingSliderRow4(
        title,
        format(local),
        local,
        range,
        steps,
        { local = it },
        { onChange(local) },
        description,
        icon = icon,
    )
}

/**
 * Collapsible editor for the sleep schedule. The toggle and the two time fields edit local state
 * only, and nothing reaches RecordingController until the save pill parses both times.
 */
@Composable
private fun SleepFold4(schedule: SleepSchedule) {
    val context = LocalContext.current
    // Not keyed on the schedule, so the fold stays open or closed across schedule reloads.
    val expanded = remember { mutableStateOf(false) }
    // Each input is keyed on its schedule field. When the loaded schedule changes that field, the
    // local copy resets to the stored value and drops any unsaved edit to it.
    val enabled = remember(schedule.enabled) { mutableStateOf(schedule.enabled) }
    val startInput = remember(schedule.startMinutes) { mutableStateOf(SleepPolicy.formatMinutes(schedule.startMinutes)) }
    val endInput = remember(schedule.endMinutes) { mutableStateOf(SleepPolicy.formatMinutes(schedule.endMinutes)) }
    // The fold's open state is kept here, not on the page, so the page's back handling does not
    // collapse it.
    Ui4Fold(
        title = "睡眠策略",
        emoji = "\uD83C\uDF19",
        iconTint = Ui4.purple,
        expanded = expanded.value,
        onToggle = { expanded.value = !expanded.value }
    ) {
        // Flips only the local flag, so the change takes effect after the save pill is pressed.
        SettingToggleRow4(
            title = "启用睡眠",
            checked = enabled.value,
            onChange = { enabled.value = it },
            description = "夜间自动暂停录音、早上自动恢复，省电也省空间。"
        )
        // The time fields are hidden while disabled, but their text is kept, so saving a disabled
        // schedule still stores the last start and end times.
        if (enabled.value) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = startInput.value,
                    onValueChange = { startInput.value = it },
                    label = { Text("开始") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 13.sp),
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Ui4.surface,
                        unfocusedContainerColor = Ui4.surface,
                        focusedBorderColor = Ui4.accent,
                        unfocusedBorderColor = Ui4.border
                    )
                )
                Text(
                    "至",
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = Ui4.muted,
                    fontSize = 13.sp
                )
                OutlinedTextField(
                    value = endInput.value,
                    onValueChange = { endInput.value = it },
                    label = { Text("结束") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 13.sp),
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Ui4.surface,
                        unfocusedContainerColor = Ui4.surface,
                        focusedBorderColor = Ui4.accent,
                        unfocusedBorderColor = Ui4.border
                    )
                )
            }
            Spacer(Modifier.height(8.dp))
        }
        // Both times must parse, even when the schedule is disabled. Example: "23:00" and "07:00"
        // become 1380 and 420 minutes and are saved with the enabled flag, while "7.00" gets the
        // format toast and nothing is saved.
        Ui4PrimaryPill("保存睡眠策略", onClick = {
            val start = parseHhMm4(startInput.value)
            val end = parseHhMm4(endInput.value)
            if (start == null || end == null) {
                Ui4Toast.show("时间格式应为 HH:MM，例如 23:00")
                return@Ui4PrimaryPill
            }
            RecordingController.setSleepSchedule(
                context,
                SleepSchedule(enabled.value, start, end)
            )
            Ui4Toast.show("睡眠策略已保存")
        })
    }
}

/**
 * Read-only two-line row: icon, title and coloured value, with the description underneath.
 * valueColor defaults to the muted colour, and the pairing rows pass green or red.
 */
@Composable
private fun SettingInfoRow4(
    icon: String,
    title: String,
    value: String,
    desc: String,
    valueColor: Color = Ui4.muted,
    modifier: Modifier = Modifier
) {
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().height(46.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBox(icon, Ui4.processingBg)
            Spacer(Modifier.width(10.dp))
            Text(title, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(value, color = valueColor, fontSize = 12.5.sp, modifier = Modifier.padding(start = 8.dp))
        }
        Text(desc, color = Ui4.muted, fontSize = 11.5.sp, lineHeight = 17.sp, modifier = Modifier.padding(bottom = 4.dp))
    }
}

// Settings row that shows a title and a switch, with a muted description printed beneath them.
@Composable
private fun SettingToggleRow4(title: String, checked: Boolean, onChange: (Boolean) -> Unit, description: String, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().height(46.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // The switch reports taps to onChange only; checked comes from the caller, so the row
            // shows whatever state the caller holds.
            Ui4Switch(checked, onChange)
        }
        Text(description, fontSize = 11.5.sp, lineHeight = 17.sp, color = Ui4.muted, modifier = Modifier.padding(bottom = 4.dp))
    }
}

// ─── Page 4: 设置（重排 + 自定义 speedButtons + 主题取色 + 文件夹排序） ────

/**
 * 默认 speedButtons：相对 +1 一组 + 绝对速度档组。
 */
private val DEFAULT_SPEED_BUTTONS = listOf(
  "r-1", "r0.5", "r+0.5", "r+1",
  "a1.5", "a1.25", "a1.0", "a0.75", "a0.5", "a0.25"
)

/**
 * Layout row for SliderSetting4. It shows the caller's formatted text and passes both callbacks to
 * Ui4Slider, and the icon box is drawn only when an icon is given.
 */
@Composable
private fun SettingSliderRow4(
  title: String, valueText: String,
  value: Float, range: ClosedFloatingPointRange<Float>,
  steps: Int, onValueChange: (Float) -> Unit,
  onValueChangeFinished: (() -> Unit)? = null,
  desc: String, modifier: Modifier = Modifier,
  icon: String? = null,
) {
  Column(modifier = modifier.fillMaxWidth()) {
    Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
      if (icon != null) { IconBox(icon, Ui4.accent); Spacer(Modifier.width(10.dp)) }
      Text(title, modifier = Modifier.weight(1f), fontSize = 15.sp)
      Text(valueText, color = Ui4.muted, fontSize = 13.sp)
    }
    // onValueChangeFinished is passed through as is, including null, so any commit-on-release
    // behaviour depends on the caller supplying it.
    Ui4Slider(value, onValueChange, range, steps, onValueChangeFinished = onValueChangeFinished)
    Text(desc, color = Ui4.muted, fontSize = 11.5.sp, lineHeight = 17.sp, modifier = Modifier.padding(bottom = 4.dp))
  }
}

// Disabled chips are drawn without a click handler.
@Composable
private fun ChoiceChip4(text:String,selected:Boolean,enabled:Boolean=true,onClick:()->Unit) = Ui4Chip(text,Ui4.pendingBg,Ui4.muted,selected=selected,onClick=if(enabled) onClick else null)

/** 解析 HH:mm 形式的时间为当天的分钟数，失败返回 null。 */
private fun parseHhMm4(input: String): Int? {
    // Only the outer string is trimmed, so inner spaces make a part fail to parse: " 23:00 "
    // parses, but "23 : 00" gives null. Anything other than exactly two parts, such as "23:00:00",
    // is rejected.
    val s = input.trim().split(":")
    if (s.size != 2) return null
    val h = s[0].toIntOrNull() ?: return null
    val m = s[1].toIntOrNull() ?: return null
    // Examples: "7:5" gives 425, "23:59" gives 1439, and "24:00" or "12:60" give null because of
    // these range checks.
    if (h !in 0..23 || m !in 0..59) return null
    return h * 60 + m
}

/**
 * Composes [SettingSliderRow4] again into [composer] with the arguments that [SettingsPage4SliderRowRestart]
 * holds; [changed0] carries the caller's change flags.
 */
@Suppress("UNCHECKED_CAST")
internal fun settingsPage4SliderRow(
    title: String, valueText: String, value: Float, range: ClosedFloatingPointRange<Float>, steps: Int,
    onValueChange: (Float) -> Unit, onValueChangeFinished: () -> Unit, desc: String, modifier: Modifier, icon: String,
    changed0: Int, changed1: Int, composer: Composer, changed: Int,
) {
    val row: @Composable () -> Unit = {
        SettingSliderRow4(title, valueText, value, range, steps, onValueChange, onValueChangeFinished, desc, modifier, icon)
    }
    (row as (Composer, Int) -> Unit)(composer, changed0 or 1)
}
