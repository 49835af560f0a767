package com.ixrator.card.ui4

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.ixrator.card.LocalRecordingItem
import com.ixrator.card.RecordingController
import com.ixrator.card.transcript.TranscriptFormat
import kotlinx.coroutines.launch

@Composable
fun SettingsPage4() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 状态
    val metrics by remember { mutableStateOf(RecordingController.captureMetrics) }
    // These read-only values are read once on first composition and are never reassigned here.
    val vadKind by remember { mutableStateOf(RecordingController.getVadKind(context)) }
    val hangover by remember { mutableStateOf(RecordingController.getVadHangoverMs(context)) }
    val confirmation by remember { mutableStateOf(RecordingController.getVadConfirmationMs(context)) }
    val continuation by remember { mutableStateOf(RecordingController.getVadContinuationMs(context)) }
    val sleepSchedule by remember { mutableStateOf(RecordingController.getSleepSchedule(context)) }
    val uploadSummary by remember { mutableStateOf(RecordingController.getUploadSummary(context)) }
    val recordings by remember { mutableStateOf(emptyList<LocalRecordingItem>()) }
    val interval by remember { mutableStateOf<Int?>(RecordingController.getUploadIntervalMinutes(context)) }
    var autoUpload by remember { mutableStateOf(RecordingController.isAutoUploadEnabled(context)) }
    var autoTranscribe by remember { mutableStateOf(RecordingController.isAutoTranscribeEnabled(context)) }
    var transcribeModel by remember { mutableStateOf(RecordingController.getTranscribeModel(context)) }
    var autoOrganize by remember { mutableStateOf(RecordingController.isAutoOrganizeEnabled(context)) }
    var organizeContext by remember { mutableStateOf(RecordingController.getOrganizeContext(context)) }
    var keepRevisions by remember { mutableStateOf(RecordingController.isKeepRevisions(context)) }
    var autoCleanAudio by remember { mutableStateOf(RecordingController.isAutoCleanAudioEnabled(context)) }
    var showPairDialog by remember { mutableStateOf(false) }
    var showIntervalDialog by remember { mutableStateOf(false) }
    var showUpdate by remember { mutableStateOf(false) }
    var pairCode by remember { mutableStateOf("") }
    var intervalInput by remember { mutableStateOf("") }
    var speakerSelfCheckRunning by remember { mutableStateOf(false) }
    var speakerSelfCheckResult by remember { mutableStateOf("上次自检：未运行") }

    // Confirms the pairing dialog: ignores blank codes, otherwise pairs and reports the result
    val onPairConfirm: () -> Unit = {
        if (pairCode.isNotBlank()) {
            // The dialog closes before the pairing result arrives; a blank code leaves it open
            // with no message.
            showPairDialog = false
            // The upload summary is refreshed after every pairing result, success or failure.
            RecordingController.pairWithServer(context, pairCode) { ok: Boolean, msg: String ->
                Ui4Toast.show(if (ok) "配对成功，可以开始上传了" else "配对失败：$msg")
                RecordingController.refreshUploadSummary(context)
            }
        }
    }

    // Confirms the upload interval dialog after validating the entered minutes
    val onIntervalConfirm: () -> Unit = {
        val minutes = TranscriptFormat.validateIntervalMinutes(intervalInput)
        if (minutes == null) {
            // A null result means the input was rejected; the dialog stays open so the value can
            // be corrected.
            Ui4Toast.show("请输入 1~1440 之间的分钟数")
        } else {
            showIntervalDialog = false
            // The save runs in this composition's scope, so the dialog is already closed when it
            // finishes.
            scope.launch {
                RecordingController.setUploadIntervalMinutes(context, minutes)
            }
        }
    }
}

/**
 * Slider row that keeps its own position during a drag and reports it only on release.
 */
@Composable
private fun SliderSetting4(
    icon: String,
    title: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    desc: String,
    format: (Float) -> String,
    onRelease: (Float) -> Unit,
) {
    // Local slider position, reset whenever the incoming value changes
    var local by remember(value) { mutableStateOf(value) }
    // The slider moves only the local copy while dragging; onRelease receives the final local
    // value once, so intermediate positions are never committed.
    SettingSliderRow4(
        title,
        format(local),
        local,
        range,
        steps,
        { local = it },
        { onRelease(local) },
        desc,
        icon = icon,
    )
}
