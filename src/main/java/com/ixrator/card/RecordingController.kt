/*
 * RecordingController is a process-wide singleton that holds the Compose state for recording,
 * playback, local files and uploads. Recording events pass through dispatch into
 * RecordingStateMachine.reduce. The resulting machine state is mapped by toUiState into the
 * display state, and the effects are returned to the caller. Setters clamp their input, mirror it
 * into captureMetricsState and log the change through DebugEventLog. Pairing, upload counts,
 * retries and auto-clean each launch a coroutine on Dispatchers.IO, build their own
 * RecordingRepository and post results back to state, some of them on the Main dispatcher.
 */
package com.ixrator.card

import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import com.ixrator.card.db.RecordingRepository
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.SegmentState
import com.ixrator.card.db.UploadJobState
import com.ixrator.card.ui2.Ui2Prefs
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadApi
import com.ixrator.card.upload.UploadConfig
import com.ixrator.card.upload.UploadScheduler
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object RecordingController {
    // UI 保留 RecordingUiState 供页面展示，业务状态来自 RecordingMachineState。
    private val machineState = mutableStateOf(RecordingMachineState())
    /**
     * Derived from machineState; only dispatch and resetToSafeStoppedState write both, so writing
     * machineState anywhere else would leave this display state stale.
     */
    val uiStateState = mutableStateOf(machineState.value.toUiState())
    /**
     * Settings setters copy their value into this object, while updateCaptureMetrics replaces it
     * whole, so after that call the settings fields are whatever the caller passed.
     */
    val captureMetricsState = mutableStateOf(CaptureMetrics())
    val recordingsState = mutableStateOf<List<LocalRecordingItem>>(emptyList())
    val playingPathState = mutableStateOf<String?>(null)
    val vadKindState = mutableStateOf(VadKind.SILERO)
    /**
     * The default of 120 ms lies inside the 0..1000 range that setHangoverMillis enforces.
     */
    val hangoverMillisState = mutableStateOf(120)
    val confirmationRequiredMillisState = mutableStateOf(DEFAULT_CONFIRMATION_REQUIRED_MS)
    val continuationConfirmationRequiredMillisState = mutableStateOf(DEFAULT_CONTINUATION_CONFIRMATION_REQUIRED_MS)
    val sleepScheduleState = mutableStateOf(SleepSchedule())

    /** 后台上传引擎的 UI 暴露状态。 */
    val uploadSummaryState = mutableStateOf(UploadSummary())

    /** 当前录音会话的 id,可跨线程读取。 */
    @Volatile
    var activeRecordingSessionId: String? = null

    val lastUploadState = mutableStateOf<LastUpload?>(null)

    var manualRecordingActive = false

    /**
     * Runs the reducer on the current machine state, stores the new state and recomputes
     * uiStateState. The side effects are only returned; this method does not perform them.
     */
    internal fun dispatch(event: RecordingEvent): List<RecordingSideEffect> {
        val result = RecordingStateMachine.reduce(machineState.value, event)
        machineState.value = result.state; uiStateState.value = machineState.value.toUiState(); return result.effects
    }

    fun onManualRecordingStarted() { dispatch(RecordingEvent.ManualRecordingStarted); manualRecordingActive = true }
    fun onManualRecordingStopped() { manualRecordingActive = false; dispatch(RecordingEvent.ManualRecordingStopped) }
    fun setVadKind(kind: VadKind) { vadKindState.value = kind; captureMetricsState.value = captureMetricsState.value.copy(vadKind = kind); DebugEventLog.record("vad_kind_changed", mapOf("kind" to kind.displayName)) }
    /**
     * For example, 1500 becomes 1000 and -5 becomes 0.
     */
    fun setHangoverMillis(value: Int) { val clamped = value.coerceIn(0, 1_000); hangoverMillisState.value = clamped; captureMetricsState.value = captureMetricsState.value.copy(hangoverMillis = clamped); DebugEventLog.record("vad_hangover_changed", mapOf("hangoverMs" to clamped)) }
    /**
     * Kept within 200..5000 ms, so 100 becomes 200 and 8000 becomes 5000.
     */
    fun setConfirmationRequiredMillis(value: Int) { val clamped = value.coerceIn(MIN_CONFIRMATION_REQUIRED_MS, MAX_CONFIRMATION_REQUIRED_MS); confirmationRequiredMillisState.value = clamped; captureMetricsState.value = captureMetricsState.value.copy(confirmationRequiredMillis = clamped); DebugEventLog.record("vad_confirmation_required_changed", mapOf("confirmationRequiredMs" to clamped)) }
    /**
     * The lower bound here is 100 rather than MIN_CONFIRMATION_REQUIRED_MS (200), so a value of
     * 150 is kept as is.
     */
    fun setContinuationConfirmationRequiredMillis(value: Int) { val clamped = value.coerceIn(100, MAX_CONFIRMATION_REQUIRED_MS); continuationConfirmationRequiredMillisState.value = clamped; captureMetricsState.value = captureMetricsState.value.copy(continuationConfirmationRequiredMillis = clamped); DebugEventLog.record("vad_continuation_required_changed", mapOf("continuationRequiredMs" to clamped)) }
    fun loadSleepSchedule(context: Context) { sleepScheduleState.value = SleepSettings.load(context.applicationContext) }

    fun setSleepSchedule(context: Context, schedule: SleepSchedule) {
        // Only the two minute-of-day fields are clamped, to 0..1439 (1440 becomes 1439); enabled
        // is stored exactly as given. The clamped schedule is both published to state and saved.
        val safeSchedule = schedule.copy(startMinutes = schedule.startMinutes.coerceIn(0, 24 * 60 - 1), endMinutes = schedule.endMinutes.coerceIn(0, 24 * 60 - 1))
        sleepScheduleState.value = safeSchedule; SleepSettings.save(context.applicationContext, safeSchedule)
        DebugEventLog.record("sleep_schedule_changed", mapOf("enabled" to safeSchedule.enabled, "startMinutes" to safeSchedule.startMinutes, "endMinutes" to safeSchedule.endMinutes))
    }

    /** 用配对码向服务端换设备令牌,成功后立即触发一次待上传段扫描。 */
    fun pairWithServer(context: Context, pairingCode: String, onResult: (ok: Boolean, message: String) -> Unit) {
        // Runs the network pairing on IO. Any exception, including one from TokenStore.save, turns
        // into a failed result rather than escaping.
        CoroutineScope(Dispatchers.IO).launch {
            val result = runCatching {
                val appCtx = context.applicationContext
                // Reuses the stored device id when there is one, otherwise generates a fresh UUID.
                // The new id is persisted only through TokenStore.save, so it is stored only after
                // a successful pair.
                val deviceId = TokenStore.deviceId(appCtx) ?: UUID.randomUUID().toString()
                val deviceName = Build.MODEL
                val baseUrl = UploadConfig.baseUrl(context.applicationContext)
                val token = UploadApi.pair(baseUrl, pairingCode.trim(), deviceId, deviceName, UploadConfig.APP_VERSION)
                TokenStore.save(context.applicationContext, token, deviceId, deviceName)
                token
            }
            // onResult always runs on Main. The failure message falls back to a fixed text when
            // the exception has no message.
            withContext(Dispatchers.Main) {
                if (result.isSuccess) {
                    // After a successful pair, schedules an immediate upload pass (delay 0) and
                    // the recurring beat, then refreshes the counts before reporting success.
                    UploadScheduler.scheduleNow(context.applicationContext, 0L, true)
                    UploadScheduler.scheduleBeat(context.applicationContext)
                    refreshUploadSummary(context); onResult(true, "配对成功")
                } else {
                    onResult(false, result.exceptionOrNull()?.message ?: "配对失败")
                }
            }
        }
    }

    /** 设置页配对对话框用：等 [pairWithServer] 的结果，失败时带其提示。 */
    suspend fun pairWithCode(context: Context, pairingCode: String): Result<Unit> = suspendCoroutine { cont ->
        pairWithServer(context, pairingCode) { ok, message -> cont.resume(if (ok) Result.success(Unit) else Result.failure(Exception(message))) }
    }

    /** 把所有 FAILED_MANUAL_ACTION 段重置为可重试,并立即触发一次待上传扫描。 */
    fun manualRetryUploads(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            val appCtx = context.applicationContext
            // Failures of the reset are swallowed, yet the upload pass and the summary refresh
            // below still run.
            runCatching {
                val database = IxraTorDatabase.get(appCtx)
                val store = LocalRecordingStore.recordingsDirectory(appCtx)
                RecordingRepository(appCtx, database, store).resetAllFailedForRetry()
            }
            UploadScheduler.scheduleNow(appCtx, 0L, true)
            refreshUploadSummary(context)
        }
    }

    /** 撤销配对(仅删除设备令牌)。 */
    fun clearPairing(context: Context) { TokenStore.clearTokenOnly(context.applicationContext); refreshUploadSummary(context) }

    /**
     * The timestamp is wall-clock epoch milliseconds taken when this method is called.
     */
    fun onUploadVerified(fileName: String) { lastUploadState.value = LastUpload(fileName, System.currentTimeMillis()) }

    /**
     * uploadCounts is keyed by state name; a state with no entry counts as 0. READY maps to
     * pending and FAILED_MANUAL_ACTION to failed.
     */
    fun refreshUploadSummary(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            val appCtx = context.applicationContext
            val counts = RecordingRepository(
                appCtx, IxraTorDatabase.get(appCtx),
                LocalRecordingStore.recordingsDirectory(appCtx),
            ).uploadCounts()
            val summary = UploadSummary(
                paired = TokenStore.isPaired(appCtx),
                pending = counts["READY"] ?: 0,
                uploading = counts["UPLOADING"] ?: 0,
                retryWait = counts["RETRY_WAIT"] ?: 0,
                verified = counts["VERIFIED"] ?: 0,
                failed = counts["FAILED_MANUAL_ACTION"] ?: 0,
            )
            // The summary is built on IO but published on Main.
            withContext(Dispatchers.Main) { uploadSummaryState.value = summary }
        }
    }

    /**
     * 删除一段本地音频文件,但保留数据库里的段记录(标记为本地已删除)。
     *
     * 删除前如仍有播放占用,先停掉播放器。
     */
    @Throws(IOException::class)
    fun deleteAudioKeepRecord(context: Context, path: String): Boolean {
        // Stops the player first when the file to be deleted is the one currently playing.
        if (playingPathState.value == path) {
            stopPlayback()
        }
        val deleted = LocalRecordingStore.delete(context.applicationContext, path)
        // When the file was not deleted, the database is left alone, the list is not refreshed and
        // false is returned.
        if (deleted) {
            // 在数据库里把该段标记为本地已删除。
            val fileName = File(path).name
            // The database mark runs asynchronously and its errors are only logged, so the list
            // refresh below does not wait for it.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    val appCtx = context.applicationContext
                    RecordingRepository(
                        appCtx,
                        IxraTorDatabase.get(appCtx),
                        LocalRecordingStore.recordingsDirectory(appCtx),
                    ).markSegmentLocalDeleted(fileName)
                }.onFailure { error ->
                    DebugEventLog.record("segment_local_deleted_mark_failed", mapOf("detail" to (error.message ?: "unknown")))
                }
            }
            refreshRecordings(context.applicationContext)
            DebugEventLog.record("recording_audio_deleted_keep_record", mapOf("path" to path))
        }
        return deleted
    }

    fun updateCaptureMetrics(metrics: CaptureMetrics) { captureMetricsState.value = metrics }
    /**
     * Lists the directory synchronously on the caller's thread. When the auto-clean preference is
     * on, every refresh, including those from saves and deletes, also launches a clean pass.
     */
    fun refreshRecordings(context: Context) { recordingsState.value = LocalRecordingStore.list(context.applicationContext); if (Ui2Prefs.autoCleanAudio(context)) autoCleanAudio(context.applicationContext) }

    /**
     * The auto-clean setting: deletes the audio of segments that StoragePolicy allows (upload
     * confirmed, past the retention days) and keeps their rows, marked as deleted locally.
     */
    private fun autoCleanAudio(appCtx: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            val database = IxraTorDatabase.get(appCtx)
            val store = LocalRecordingStore.recordingsDirectory(appCtx)
            val repository = RecordingRepository(appCtx, database, store)
            val now = System.currentTimeMillis()
            // Only FINALIZED segments are considered. Because of &&, a file is deleted only when
            // StoragePolicy allows it, and a segment is kept in the result only when its delete
            // also returned true.
            val cleaned = database.audioSegmentDao().byState(SegmentState.FINALIZED.name).filter { segment ->
                val uploaded = database.uploadJobDao().bySegment(segment.id)?.state == UploadJobState.VERIFIED
                StoragePolicy.canAutoClean(SegmentCleanability(segment.state, uploaded, segment.finalizedAtUtcMs), now) &&
                    LocalRecordingStore.delete(appCtx, File(store, segment.relativePath).path)
            }
            // Rows are marked only after the whole filter pass, and only for files that were
            // actually deleted.
            cleaned.forEach { repository.markSegmentLocalDeleted(it.relativePath) }
            if (cleaned.isNotEmpty()) {
                DebugEventLog.record("recordings_auto_cleaned", mapOf("count" to cleaned.size))
                // The list is reloaded on Main only when at least one file was cleaned.
                withContext(Dispatchers.Main) { recordingsState.value = LocalRecordingStore.list(appCtx) }
            }
        }
    }

    fun onSegmentSaved(context: Context, item: LocalRecordingItem) {
        // 先把新段放到列表最前面，再重新扫描一次目录。
        recordingsState.value = listOf(item) + recordingsState.value.filterNot { it.absolutePath == item.absolutePath }
        // This rescan runs synchronously and replaces the list above with the directory listing.
        refreshRecordings(context)
    }

    fun playRecording(path: String, onError: (String) -> Unit = {}) {
        // playingPathState is set only if play returns without throwing. The completion callback
        // clears it, and a failure clears it and reports the error message or "playback_failed".
        runCatching { RecordingPlaybackController.play(path) { playingPathState.value = null }; playingPathState.value = path }
            .onFailure { error -> playingPathState.value = null; onError(error.message ?: "playback_failed") }
    }

    fun stopPlayback() { RecordingPlaybackController.stop(); playingPathState.value = null }

    @Throws(IOException::class)
    fun deleteRecording(context: Context, path: String): Boolean {
        // Unlike deleteAudioKeepRecord, this leaves the database untouched and refreshes the list
        // even when the delete returned false.
        if (playingPathState.value == path) stopPlayback(); val deleted = LocalRecordingStore.delete(context.applicationContext, path); refreshRecordings(context.applicationContext)
        DebugEventLog.record("recording_deleted", mapOf("path" to path, "deleted" to deleted)); return deleted
    }

    fun snapshot(): RecordingUiState = uiStateState.value
    /**
     * Bypasses the reducer, so no side effects are produced. The metrics are rebuilt from the
     * current settings, with frameMillis taken from the VAD kind, and every other metric field
     * returns to its default.
     */
    fun resetToSafeStoppedState() { manualRecordingActive = false; machineState.value = RecordingMachineState(RecordingStatus.STOPPED); uiStateState.value = machineState.value.toUiState(); captureMetricsState.value = CaptureMetrics(vadKind = vadKindState.value, hangoverMillis = hangoverMillisState.value, confirmationRequiredMillis = confirmationRequiredMillisState.value, continuationConfirmationRequiredMillis = continuationConfirmationRequiredMillisState.value, frameMillis = vadKindState.value.frameMillis) }

    /**
     * detailOverride replaces the default detail text in every status except SLEEPING and manual
     * LISTENING. In LISTENING, isManualRecording decides the label and sets several flags in
     * opposite directions.
     */
    private fun RecordingMachineState.toUiState(): RecordingUiState = when (status) {
        RecordingStatus.STOPPED -> RecordingUiState(status, "已停止", detailOverride ?: "前台服务未运行，麦克风未启用。", true, false, false, false)
        RecordingStatus.STARTING -> RecordingUiState(status, "正在启动", detailOverride ?: "正在建立前台服务和本地 VAD 采集线程。", false, false, false, true)
        RecordingStatus.LISTENING -> {
            val statusLabel = if (isManualRecording) "正在手动录音" else "监听中"
            val notificationSummary = if (isManualRecording) "用户手动录音中，不会因 15 秒静音自动结束。点击停止录音保存 WAV。" else detailOverride ?: "麦克风低成本采集中，正在验证 VAD 和 15 秒静音结束规则。"
            RecordingUiState(status, statusLabel, notificationSummary, false, !isManualRecording, false, true, isManualRecording, !isManualRecording, isManualRecording)
        }
        RecordingStatus.PAUSED -> RecordingUiState(status, "已暂停", detailOverride ?: "前台服务仍在，采集线程已暂停。", false, false, true, true)
        RecordingStatus.PREEMPTED -> RecordingUiState(status, "麦克风被占用", detailOverride ?: "当前麦克风被其他应用占用，请等待后重试。", true, false, false, true)
        RecordingStatus.AWAITING_MIC_RECOVERY -> RecordingUiState(status, "等待麦克风恢复", detailOverride ?: "已让出麦克风，对方结束后将自动恢复监听。也可点“开启监听”立即重试。", true, false, false, true)
        RecordingStatus.SLEEPING -> {
            // The schedule is read when the mapping runs, so changing it does not update
            // uiStateState until the next dispatch or reset.
            val sleepSchedule = sleepScheduleState.value
            // Empty when sleep is disabled; in that case the detail line reports an abnormal state
            // instead of showing the window.
            val windowText = if (sleepSchedule.enabled) SleepPolicy.formatMinutes(sleepSchedule.startMinutes) + "–" + SleepPolicy.formatMinutes(sleepSchedule.endMinutes) else ""
            RecordingUiState(status, "夜间睡眠中", if (sleepSchedule.enabled) "夜间睡眠已开启（$windowText），期间不占用麦克风；到点自动恢复监听，夜间可手动录音。" else "夜间睡眠已关闭，当前状态异常，请重试。", true, false, false, true, canStartManual = true)
        }
        RecordingStatus.ERROR -> RecordingUiState(status, "错误", detailOverride ?: "服务启动失败，请重试。", true, false, false, true)
    }

    /**
     * These bounds and this default apply to setConfirmationRequiredMillis and the initial state;
     * the continuation setter uses only the maximum.
     */
    private const val DEFAULT_CONFIRMATION_REQUIRED_MS = 1_000; private const val MIN_CONFIRMATION_REQUIRED_MS = 200; private const val MAX_CONFIRMATION_REQUIRED_MS = 5_000
    // 续录起声确认阈值的默认值（毫秒）。
    private const val DEFAULT_CONTINUATION_CONFIRMATION_REQUIRED_MS = 400

    data class LastUpload(val fileName: String, val atUtcMs: Long)
    /**
     * All counts are zero and paired is false until the first refreshUploadSummary publishes real
     * values.
     */
    data class UploadSummary(val paired: Boolean = false, val pending: Int = 0, val uploading: Int = 0, val retryWait: Int = 0, val verified: Int = 0, val failed: Int = 0)
}
