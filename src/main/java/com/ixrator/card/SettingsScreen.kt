/*
 * Builds the app's settings page as one vertically scrolling column of cards, grouped under small
 * section headings. The top composable holds only one piece of state of its own, whether the
 * update notes are expanded. Everything else arrives as parameters, and every user action goes
 * back out through the matching callback. The transcription card and the playback card do not use
 * those parameters. They read and write shared state directly: TranscriptController for the
 * interval, RecordingController for manual uploads, and PlaybackPrefs for playback settings.
 * Slider values are kept locally while dragging and are only persisted when the drag ends.
 */
package com.ixrator.card

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptFormat
import kotlinx.coroutines.launch

/**
 * Stateless toward its caller: it draws the values it is given and reports choices through the
 * callbacks, so the shown values only change once the caller passes new ones. The sections appear
 * in a fixed order: recording, upload and transcription, playback, storage, about, diagnostics.
 */
@Composable
fun SettingsScreen(
    info: DiagnosticInfo,
    diagnosticText: String,
    metrics: CaptureMetrics,
    selectedVad: VadKind,
    vadSelectionEnabled: Boolean,
    selectedHangoverMillis: Int,
    selectedConfirmationRequiredMillis: Int,
    selectedContinuationRequiredMillis: Int,
    sleepSchedule: SleepSchedule,
    uploadSummary: RecordingController.UploadSummary,
    lastUpload: RecordingController.LastUpload?,
    recordings: List<LocalRecordingItem>,
    onVadKindSelected: (VadKind) -> Unit,
    onHangoverMillisSelected: (Int) -> Unit,
    onConfirmationRequiredMillisSelected: (Int) -> Unit,
    onContinuationRequiredMillisSelected: (Int) -> Unit,
    onCopyLog: () -> Unit,
    onSaveSleep: (SleepSchedule) -> Unit,
    onPair: (String) -> Unit,
    onRetryUpload: () -> Unit,
    onRepair: () -> Unit,
    onCopyDiagnostic: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Plain remembered state, not saved across configuration changes, so the update notes open
    // collapsed again after the screen is recreated.
    var showUpdate by remember { mutableStateOf(false) }
    // The scroll modifier comes before the horizontal padding, so the whole page, padding
    // included, scrolls as one piece when the cards are taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(8.dp))
        // 顶栏：← 返回 / 设置 / (复制按钮占位)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←") }
            // The two equal-weight spacers split the free width evenly, which keeps the title
            // centred between the back button and the button on the right.
            Spacer(Modifier.weight(1f))
            Text("设置", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = {}) { Text("复制") }
        }

        Text("录音", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        // Only a pass-through: the VAD choice, the three timings and the copy-log action go
        // straight to the card, and that card reports edits back through the same callbacks.
        PrototypeMetricsCard(
            metrics = metrics,
            selectedVad = selectedVad,
            vadSelectionEnabled = vadSelectionEnabled,
            selectedHangoverMillis = selectedHangoverMillis,
            selectedConfirmationRequiredMillis = selectedConfirmationRequiredMillis,
            selectedContinuationRequiredMillis = selectedContinuationRequiredMillis,
            onVadKindSelected = onVadKindSelected,
            onHangoverMillisSelected = onHangoverMillisSelected,
            onConfirmationRequiredMillisSelected = onConfirmationRequiredMillisSelected,
            onContinuationRequiredMillisSelected = onContinuationRequiredMillisSelected,
            onCopyLog = onCopyLog,
        )
        Spacer(Modifier.height(12.dp))
        // The sleep card edits a local copy and sends a new SleepSchedule out only when its save
        // button is pressed with valid times.
        SleepSettingsCard(schedule = sleepSchedule, onSave = onSaveSleep)

        Spacer(Modifier.height(16.dp))
        Text("上传与转写", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        UploadCard(
            summary = uploadSummary,
            lastUpload = lastUpload,
            onPair = onPair,
            onRetry = onRetryUpload,
            onRepair = onRepair,
        )
        Spacer(Modifier.height(12.dp))
        // Takes no parameters because it reads and writes the interval through
        // TranscriptController itself.
        TranscriptionSettingsCard()

        Spacer(Modifier.height(16.dp))
        Text("播放", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        PlaybackSettingsCard()

        Spacer(Modifier.height(16.dp))
        Text("存储", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        // The summary is recomputed from the full recordings list on every recomposition of this
        // screen, so the storage numbers follow whatever list the caller passes in.
        StorageCard(summary = StoragePolicy.summarize(recordings))

        Spacer(Modifier.height(16.dp))
        Text("关于", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        Card(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text("版本", modifier = Modifier.weight(1f), fontSize = 15.sp); Text("0.11.4", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // The whole row is clickable and flips showUpdate; the right-hand label shows which
            // way the next tap will go.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { showUpdate = !showUpdate }.padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("更新说明", modifier = Modifier.weight(1f), fontSize = 15.sp)
                Text(if (showUpdate) "点击收起" else "点击展开", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The notes are only composed while expanded, so collapsing the row removes them from
            // the layout completely.
            if (showUpdate) {
                UpdateText()
            }
        }

        Spacer(Modifier.height(12.dp))
        DiagnosticCard(text = diagnosticText, onCopy = onCopyDiagnostic)
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Mixes a local edit dialog with shared controller state. The interval shown comes from
 * TranscriptController's state, a save runs as a coroutine, and the two buttons start work
 * directly on the controllers instead of going through callbacks.
 */
@Composable
private fun TranscriptionSettingsCard() {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Remembers the controller's State object and reads it by delegation, so this card recomposes
    // whenever the controller publishes a new interval. Null means nothing has loaded yet.
    val interval by remember { TranscriptController.transcriptionIntervalState }
    // Kept as the State object itself, not just a delegated Boolean, so the object can be handed
    // to saveTranscriptionInterval, which closes the dialog after a successful save.
    val showDialogState = remember { mutableStateOf(false) }
    var showDialog by showDialogState
    var input by remember { mutableStateOf("") }
    // Keyed on Unit, so the interval load runs once each time the card enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { TranscriptController.loadTranscriptionInterval(context) }
    if (showDialog) {
        // Tapping outside or pressing cancel only hides the dialog. The typed text is left as is,
        // but the edit button overwrites it before the dialog reopens.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val minutes = TranscriptFormat.validateIntervalMinutes(input)
                    if (minutes == null) {
                        // Shown when validateIntervalMinutes returns null; the dialog stays open
                        // so the input can be corrected.
                        Toast.makeText(context, "请输入 1~1440 之间的分钟数", Toast.LENGTH_SHORT).show()
                    } else {
                        // The dialog closes only when saveTranscriptionInterval saved the value.
                        // Until then a second tap on save launches another save.
                        scope.launch { saveTranscriptionInterval(context, minutes, showDialogState) }
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("取消") } },
            title = { Text("自动转写间隔") },
            text = {
                Column {
                    Text("每隔多久把新录音送去 AI 转写一次。显卡按开机时间计费，攒一批一起转更省钱；也可以随时点下面的“立即转写”。", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(8.dp))
                    // The numeric keyboard only affects which keys are offered, so pasted or other
                    // non-digit text can still reach the validator.
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("分钟（1~1440）") },
                        singleLine = true,
                        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number),
                    )
                }
            },
        )
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("自动转写间隔", modifier = Modifier.weight(1f), fontSize = 15.sp)
                // Shows a dash while the interval is null. For example, a loaded value of 60 reads
                // as "60 分钟".
                Text("${interval ?: "—"} 分钟", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(8.dp))
                // Pre-fills the dialog with the current interval, or with 30 when none has loaded
                // yet, so the field never opens with stale text from an earlier edit.
                TextButton(onClick = {
                    input = (interval ?: 30).toString()
                    showDialog = true
                }) { Text("修改") }
            }
            Text("每隔多久把新录音送去 AI 转写一次。显卡按开机时间计费，攒一批一起转更省钱。", fontSize = 11.5.sp, lineHeight = 17.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Calls the controller synchronously and shows the toast straight away. The toast
                // only confirms that the upload was requested, not that anything was sent.
                OutlinedButton(
                    onClick = {
                        RecordingController.manualRetryUploads(context)
                        Toast.makeText(context, "已触发上传", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.weight(1f).height(36.dp),
                ) { Text("立即上传", fontSize = 13.sp, maxLines = 1, softWrap = false) }
                // Runs in the card's remembered coroutine scope, so the work is cancelled if the
                // card leaves composition before it finishes.
                androidx.compose.material3.Button(
                    onClick = { scope.launch { triggerTranscriptionNow(context) } },
                    modifier = Modifier.weight(1f).height(36.dp),
                ) { Text("立即转写", fontSize = 13.sp, maxLines = 1, softWrap = false) }
            }
            Text("平时录音是实时上传的；“立即上传”用于漏传、断网重连后手动补传；“立即转写”对已上传但还没转写的录音马上开始转文字。", fontSize = 11.5.sp, lineHeight = 17.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun PlaybackSettingsCard() {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The preference is read only when the card first enters composition. After that, the local
    // state is the source of truth until the card is recreated.
    var speed by remember { mutableStateOf(PlaybackPrefs.defaultSpeed(context)) }
    var highlight by remember { mutableStateOf(PlaybackPrefs.sentenceHighlight(context)) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("默认倍速", modifier = Modifier.weight(1f), fontSize = 15.sp)
                // Two decimals fit the slider's quarter steps; for example, 1.25 is shown as
                // 1.25×.
                Text(String.format("%.2f×", speed), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Nine steps across 0.5 to 3 give eleven stops, 0.25 apart: 0.5, 0.75, and so on up to
            // 3.0. Dragging updates only the local value, while releasing writes it to
            // PlaybackPrefs and confirms it with a toast.
            Slider(
                value = speed,
                onValueChange = { speed = it },
                onValueChangeFinished = {
                    PlaybackPrefs.setDefaultSpeed(context, speed)
                    Toast.makeText(context, "默认倍速已保存", Toast.LENGTH_SHORT).show()
                },
                valueRange = 0.5f..3f,
                steps = 9,
            )
            Text("播放录音的默认速度（0.5 倍慢放 ~ 3 倍快进）。播放时也能在悬浮小窗里随时调。", fontSize = 11.5.sp, lineHeight = 17.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("播放时句子高亮", modifier = Modifier.weight(1f), fontSize = 15.sp)
                // Unlike the speed slider, every toggle is written to PlaybackPrefs immediately,
                // and no toast is shown.
                Switch(
                    checked = highlight,
                    onCheckedChange = {
                        highlight = it
                        PlaybackPrefs.setSentenceHighlight(context, it)
                    },
                )
            }
            Text("播放到哪一句，转写里对应的句子就高亮，方便跟着看。", fontSize = 11.5.sp, lineHeight = 17.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** VAD engine, its three timings (saved on release) and the live capture numbers. */
@Composable
private fun PrototypeMetricsCard(
    metrics: CaptureMetrics,
    selectedVad: VadKind,
    vadSelectionEnabled: Boolean,
    selectedHangoverMillis: Int,
    selectedConfirmationRequiredMillis: Int,
    selectedContinuationRequiredMillis: Int,
    onVadKindSelected: (VadKind) -> Unit,
    onHangoverMillisSelected: (Int) -> Unit,
    onConfirmationRequiredMillisSelected: (Int) -> Unit,
    onContinuationRequiredMillisSelected: (Int) -> Unit,
    onCopyLog: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("VAD 引擎", fontSize = 15.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button per VadKind, in declaration order, with a check mark on the selected
                // one. When vadSelectionEnabled is false, all of them are disabled together.
                VadKind.values().forEach { kind ->
                    OutlinedButton(onClick = { onVadKindSelected(kind) }, enabled = vadSelectionEnabled) {
                        Text(if (kind == selectedVad) "✓ ${kind.displayName}" else kind.displayName, fontSize = 13.sp)
                    }
                }
            }
            // Each timing gets its own range. The first allows zero, while the second and third
            // have minimums of 200 and 100 ms, and all stop at 1000 or 5000 ms.
            MillisSlider("静音保持", selectedHangoverMillis, 0f..1000f, onHangoverMillisSelected)
            MillisSlider("确认开口", selectedConfirmationRequiredMillis, 200f..5000f, onConfirmationRequiredMillisSelected)
            MillisSlider("续接确认", selectedContinuationRequiredMillis, 100f..5000f, onContinuationRequiredMillisSelected)
            // A two-line live readout. The first line shows capture state, engine, gate mode and
            // the segment and dropped-frame counts. The second shows the latest RMS to one
            // decimal, the VAD score to two, and the reason text.
            Text(
                "${if (metrics.isCaptureRunning) "录音中" else "未录音"} · ${metrics.vadKind.displayName} · ${metrics.gateMode} · 已分段 ${metrics.segmentCount} · 丢帧 ${metrics.droppedFrameCount}\n" +
                    "RMS ${"%.1f".format(metrics.lastRms)} · VAD ${"%.2f".format(metrics.lastVadScore)} · ${metrics.lastVadReason}",
                fontSize = 11.5.sp, lineHeight = 17.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = onCopyLog) { Text("复制日志") }
        }
    }
}

/** A millisecond slider that moves freely and hands its value on once, on release. */
@Composable
private fun MillisSlider(title: String, millis: Int, range: ClosedFloatingPointRange<Float>, onSelected: (Int) -> Unit) {
    // Keyed on millis, so whenever the caller passes a new saved value, the local drag value
    // resets to it and any unsaved drag position is dropped.
    var value by remember(millis) { mutableStateOf(millis.toFloat()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), fontSize = 15.sp)
        Text("${value.toInt()} ms", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // No steps are set, so the value moves continuously and is truncated when reported. For
    // example, a release at 437.8 sends 437 once, and nothing is sent while dragging.
    Slider(value = value, onValueChange = { value = it }, onValueChangeFinished = { onSelected(value.toInt()) }, valueRange = range)
}

/** Sleep window on/off and its HH:MM times; saved only when both times parse. */
@Composable
private fun SleepSettingsCard(schedule: SleepSchedule, onSave: (SleepSchedule) -> Unit) {
    val context = LocalContext.current
    // All three fields are keyed on schedule, so a new schedule from the caller replaces any
    // unsaved edits to the switch and both times.
    var enabled by remember(schedule) { mutableStateOf(schedule.enabled) }
    var start by remember(schedule) { mutableStateOf(SleepPolicy.formatMinutes(schedule.startMinutes)) }
    var end by remember(schedule) { mutableStateOf(SleepPolicy.formatMinutes(schedule.endMinutes)) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("启用睡眠", modifier = Modifier.weight(1f), fontSize = 15.sp)
                // Toggling only changes the local copy; nothing is saved until the button below is
                // pressed.
                Switch(checked = enabled, onCheckedChange = { enabled = it })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = start, onValueChange = { start = it }, label = { Text("开始") }, singleLine = true, modifier = Modifier.weight(1f))
                Text("至", modifier = Modifier.padding(horizontal = 8.dp))
                OutlinedTextField(value = end, onValueChange = { end = it }, label = { Text("结束") }, singleLine = true, modifier = Modifier.weight(1f))
            }
            // Each field is trimmed and parsed as a LocalTime, and any parse failure becomes null.
            // "23:00" parses, but "7:00" and "2300" do not, because the hour needs two digits and
            // a colon. If either time fails, only a toast is shown. Otherwise a new SleepSchedule
            // carrying the current switch state is sent.
            TextButton(onClick = {
                val startMinutes = runCatching { SleepPolicy.minutesOf(java.time.LocalTime.parse(start.trim())) }.getOrNull()
                val endMinutes = runCatching { SleepPolicy.minutesOf(java.time.LocalTime.parse(end.trim())) }.getOrNull()
                if (startMinutes == null || endMinutes == null) Toast.makeText(context, "时间格式应为 HH:MM，例如 23:00", Toast.LENGTH_SHORT).show()
                else onSave(SleepSchedule(enabled, startMinutes, endMinutes))
            }) { Text("保存睡眠策略") }
        }
    }
}

/** Pairing, upload counts and the last verified upload, with pair / retry / repair actions. */
@Composable
private fun UploadCard(
    summary: RecordingController.UploadSummary,
    lastUpload: RecordingController.LastUpload?,
    onPair: (String) -> Unit,
    onRetry: () -> Unit,
    onRepair: () -> Unit,
) {
    // Not keyed, so the typed code survives recompositions, including a change in pairing state
    // that hides the field.
    var code by remember { mutableStateOf("") }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(if (summary.paired) "已配对 ✓" else "未配对", fontSize = 15.sp)
            Text(
                "待上传 ${summary.pending} · 上传中 ${summary.uploading} · 等待重试 ${summary.retryWait} · 已上传 ${summary.verified} · 失败 ${summary.failed}",
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The last-upload line is left out entirely when there is none; otherwise its UTC
            // millisecond time is formatted by TranscriptFormat.
            if (lastUpload != null) {
                Text("最近上传：${lastUpload.fileName} · ${TranscriptFormat.formatSessionTime(lastUpload.atUtcMs)}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The code field and pair button appear only while unpaired. The button stays disabled
            // for blank input and sends the code with surrounding spaces trimmed.
            if (!summary.paired) {
                OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("配对码") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                TextButton(onClick = { onPair(code.trim()) }, enabled = code.isNotBlank()) { Text("配对") }
            }
            // Retry and re-pair are always shown, whatever the pairing state or counts.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onRetry) { Text("重试上传") }
                OutlinedButton(onClick = onRepair) { Text("重新配对") }
            }
        }
    }
}

/** Bytes kept on the phone, bytes still to upload and the oldest recording's start. */
@Composable
private fun StorageCard(summary: StorageSummary) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            // Both byte totals go through the same formatter, so the total and the pending amount
            // always use matching units.
            Text("本地录音 ${DeviceInfoFormatter.formatStorage(summary.totalBytes)}", fontSize = 15.sp)
            Text("待上传 ${DeviceInfoFormatter.formatStorage(summary.pendingUploadBytes)}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The oldest-recording line appears only when the summary has a start time, for
            // example not when there are no recordings.
            summary.oldestStartedAtMillis?.let {
                Text("最早一段：${formatRecordingTime(it)}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The diagnostic text with a copy button. */
@Composable
private fun DiagnosticCard(text: String, onCopy: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("诊断信息", modifier = Modifier.weight(1f), fontSize = 15.sp)
                TextButton(onClick = onCopy) { Text("复制") }
            }
            Text(text, fontSize = 11.5.sp, lineHeight = 17.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
