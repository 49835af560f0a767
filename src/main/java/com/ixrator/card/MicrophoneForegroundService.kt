/*
 * Runs the microphone as a foreground service of microphone type. RecordingController holds the
 * recording state machine. The UI and this service both send it events through dispatch, and the
 * side effects it returns start, stop or refresh the service through run or handle. On each
 * refresh, followState reads the controller's snapshot, starts, pauses, resumes or releases the
 * single VoiceCaptureRunner to match, and reposts the notification. Capture callbacks come from
 * the runner's thread and are posted to a main-thread handler, which also drives a 30-second
 * sleep-window check and a 2-second poll while the microphone is yielded. Sealed segments are
 * analysed and stored off the main thread, and an upload is then scheduled.
 */
package com.ixrator.card

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.ixrator.card.db.FinalizedSegmentMeta
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.RecordingMode
import com.ixrator.card.db.RecordingRepository
import com.ixrator.card.ui2.Ui2Prefs
import com.ixrator.card.upload.UploadScheduler
import com.ixrator.card.voice.SegmentVoiceAnalysis
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Foreground service that owns the microphone: it runs one [VoiceCaptureRunner] while the
 * recording machine is starting or listening, and follows every state change that
 * [RecordingController] reports through its side effects.
 */
class MicrophoneForegroundService : Service() {
    /**
     * The fields below are used on the main thread: lifecycle callbacks run there, and each
     * capture listener that touches this service posts through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var runner: VoiceCaptureRunner? = null
    /**
     * True while a runner exists but is paused; startRunner and releaseRunner both reset it to
     * false so it stays in step with runner.
     */
    private var runnerPaused = false
    private var yieldMonitor: MicrophoneYieldMonitor? = null
    /**
     * The last result of checkSleepWindow. It starts false, so if the first check finds the clock
     * inside the window, it dispatches SleepWindowEntered.
     */
    private var inSleepWindow = false
    /**
     * onStartCommand runs for every startForegroundService call, so this flag keeps sleepCheck
     * posted only once.
     */
    private var sleepCheckPosted = false

    private val sleepCheck = object : Runnable {
        override fun run() {
            checkSleepWindow()
            // It checks first and then reschedules itself, so it repeats every SLEEP_CHECK_MILLIS
            // until onDestroy clears the handler.
            handler.postDelayed(this, SLEEP_CHECK_MILLIS)
        }
    }

    // While the microphone is yielded, polls until no other recorder holds it, then starts again.
    private val recoveryCheck = object : Runnable {
        override fun run() {
            // Polling ends without rescheduling once the machine has left this state, for example
            // after a stop or a start that already went through.
            if (RecordingController.snapshot().status != RecordingStatus.AWAITING_MIC_RECOVERY) return
            // With no monitor the call yields null, which is not false, so the else branch keeps
            // polling.
            if (yieldMonitor?.isForeignRecorderActiveNow() == false) {
                DebugEventLog.record("mic_recovered")
                // The effects of StartRequested go through handle, and its followState creates a
                // new runner when the snapshot is STARTING or LISTENING.
                handle(RecordingController.dispatch(RecordingEvent.StartRequested))
            } else {
                handler.postDelayed(this, RECOVERY_CHECK_MILLIS)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The companion's run, startManualRecording and stopManualRecording reach the service
        // through instance; while it is null, UpdateNotification and the manual calls do nothing.
        instance = this
        // Creating a channel that already exists changes nothing. Low importance posts the ongoing
        // notification without sound.
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW)
        channel.description = getString(R.string.notification_channel_description)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        // The monitor tells apart the runner's own audio session through ownSessionIdProvider,
        // which gives null when there is no runner. When it asks for a yield, the runner receives
        // the reason and its detail text.
        yieldMonitor = MicrophoneYieldMonitor(
            audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager,
            handler = handler,
            ownSessionIdProvider = { runner?.audioSessionId },
        ) { reason -> runner?.requestYield(reason, yieldDetail(reason)) }
        // Loaded here too, so the schedule is in place before the first sleepCheck, which
        // onStartCommand posts.
        RecordingController.loadSleepSchedule(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Each start command calls startForeground first, because the service is started with
            // startForegroundService. A SecurityException here becomes PermissionDenied, and the
            // service stops without following any state.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } catch (_: SecurityException) {
            handle(RecordingController.dispatch(RecordingEvent.PermissionDenied))
            stopSelf()
            // START_NOT_STICKY: if the system kills the service it is not recreated, and listening
            // resumes only through a new start.
            return START_NOT_STICKY
        }
        followState()
        if (!sleepCheckPosted) { sleepCheckPosted = true; handler.post(sleepCheck) }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Clearing every pending callback first keeps sleepCheck and recoveryCheck from
        // rescheduling themselves after the service is gone.
        handler.removeCallbacksAndMessages(null)
        releaseRunner()
        instance = null
        // Sent after instance is cleared, and its side effects are dropped, so nothing it returns
        // can reach this service again.
        RecordingController.dispatch(RecordingEvent.ServiceDestroyed)
        super.onDestroy()
    }

    /** Runs the side effects of an event that this service dispatched itself. */
    private fun handle(effects: List<RecordingSideEffect>) {
        // Unlike the companion's run, StartForegroundService needs no new start here because the
        // service is already running; it is treated like UpdateNotification.
        effects.forEach { effect ->
            when (effect) {
                RecordingSideEffect.StopForegroundService -> stopSelf()
                RecordingSideEffect.StartForegroundService, RecordingSideEffect.UpdateNotification -> followState()
            }
        }
    }

    /** Brings the runner in line with the machine state, then refreshes the notification. */
    private fun followState() {
        when (RecordingController.snapshot().status) {
            // The runner is created on first entry. A paused runner is resumed in place rather
            // than replaced.
            RecordingStatus.STARTING, RecordingStatus.LISTENING -> if (runner == null) startRunner() else if (runnerPaused) {
                runner?.resume(); runnerPaused = false
            }
            // The !runnerPaused check makes repeated PAUSED refreshes do nothing.
            RecordingStatus.PAUSED -> if (!runnerPaused) {
                // The machine drops manual recording on pause, so the runner seals the manual
                // segment on its next frame.
                if (RecordingController.manualRecordingActive) runner?.stopManualRecording()
                runner?.pause(); runnerPaused = true
            }
            // Releasing the runner frees the microphone for the other app. The old poll is removed
            // before the new one is posted, so repeated refreshes keep a single poll.
            RecordingStatus.AWAITING_MIC_RECOVERY -> {
                releaseRunner()
                handler.removeCallbacks(recoveryCheck)
                handler.postDelayed(recoveryCheck, RECOVERY_CHECK_MILLIS)
            }
            // These states close the microphone but keep the service and its notification alive.
            RecordingStatus.SLEEPING, RecordingStatus.PREEMPTED, RecordingStatus.ERROR -> releaseRunner()
            // The return skips notify, so a stopping service does not post its notification again.
            RecordingStatus.STOPPED -> { stopSelf(); return }
        }
        // Notifying with the foreground id replaces the shown notification's text in place.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun startRunner() {
        // Checked again because the permission can be revoked while the service runs. Without it,
        // PermissionDenied is dispatched and no runner is made.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            handle(RecordingController.dispatch(RecordingEvent.PermissionDenied))
            return
        }
        val appContext = applicationContext
        // Listeners run on the capture thread; each hands its work to the main thread.
        val newRunner = VoiceCaptureRunner(
            context = appContext,
            vadKind = RecordingController.vadKindState.value,
            hangoverMillis = RecordingController.hangoverMillisState.value,
            confirmationMillisRequired = RecordingController.confirmationRequiredMillisState.value,
            continuationConfirmationMillisRequired = RecordingController.continuationConfirmationRequiredMillisState.value,
            metricsListener = { metrics -> handler.post { RecordingController.updateCaptureMetrics(metrics) } },
            segmentSavedListener = { item -> handler.post { onSegmentSealed(appContext, item) } },
            preemptedListener = { reason -> handler.post { handle(RecordingController.dispatch(RecordingEvent.MicrophonePreempted(reason))) } },
            errorListener = { reason ->
                handler.post {
                    // One error reason maps to PermissionDenied; every other reason becomes a
                    // RecoverableError that carries the reason string.
                    val event = if (reason == "record_audio_permission_missing") RecordingEvent.PermissionDenied else RecordingEvent.RecoverableError(reason)
                    handle(RecordingController.dispatch(event))
                }
            },
            manualRecordingStateListener = { active -> handler.post { onManualRecordingChanged(active) } },
            yieldedListener = { detail -> handler.post { handle(RecordingController.dispatch(RecordingEvent.MicrophoneYielded(detail))) } },
            segmentSessionIdListener = { sessionId -> RecordingController.activeRecordingSessionId = sessionId },
        )
        // runner is set before start, so listener callbacks and the monitor's ownSessionIdProvider
        // can find it; ServiceStarted is dispatched only once capture and the monitor are running.
        runner = newRunner
        runnerPaused = false
        newRunner.start()
        yieldMonitor?.register(System.currentTimeMillis())
        handle(RecordingController.dispatch(RecordingEvent.ServiceStarted))
    }

    private fun releaseRunner() {
        // The monitor is unregistered before the runner stops. Every call here is null-safe, so
        // this also works when there is no runner.
        yieldMonitor?.unregister()
        runner?.stop()
        runner = null
        runnerPaused = false
    }

    private fun startManualRecording() {
        // In the sleep window the microphone is released, so manual recording opens it again.
        if (runner == null) startRunner()
        // When startRunner returned early over a missing permission, runner is still null and this
        // call does nothing.
        runner?.startManualRecording()
    }

    private fun onManualRecordingChanged(active: Boolean) {
        // The controller hears of the manual change first, so the snapshot read by followState
        // already reflects it.
        if (active) RecordingController.onManualRecordingStarted() else RecordingController.onManualRecordingStopped()
        // After a manual recording made in the sleep window, the service goes back to sleep.
        if (!active && inSleepWindow) RecordingController.dispatch(RecordingEvent.SleepWindowEntered)
        // The effects of the dispatch above are not passed to handle; this refresh brings the
        // runner and notification in line with whatever state those calls left.
        followState()
    }

    private fun checkSleepWindow() {
        // minutesOf turns the local clock into minutes for SleepPolicy. An event is dispatched
        // only when the side changes, so checks between edges do nothing.
        val inside = SleepPolicy.isWithinSleepWindow(SleepPolicy.minutesOf(LocalTime.now()), RecordingController.sleepScheduleState.value)
        if (inside == inSleepWindow) return
        inSleepWindow = inside
        handle(RecordingController.dispatch(if (inside) RecordingEvent.SleepWindowEntered else RecordingEvent.SleepWindowExited))
    }

    private fun buildNotification(): Notification {
        val state = RecordingController.snapshot()
        // The when has no else, so every RecordingStatus needs its own text here; STOPPED shares
        // the starting text.
        val text = when (state.status) {
            RecordingStatus.STOPPED, RecordingStatus.STARTING -> R.string.notification_text_starting
            RecordingStatus.LISTENING -> if (state.isManualRecording) R.string.notification_text_manual_recording else R.string.notification_text_listening
            RecordingStatus.PAUSED -> R.string.notification_text_paused
            RecordingStatus.PREEMPTED, RecordingStatus.AWAITING_MIC_RECOVERY -> R.string.notification_text_preempted
            RecordingStatus.SLEEPING -> R.string.notification_text_sleeping
            RecordingStatus.ERROR -> R.string.notification_text_error
        }
        // Tapping the notification opens the app's launch activity. When the package has no launch
        // intent, this is null and the notification has no tap action.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_app_icon)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(text))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /**
     * The detail text passed with a yield request: one message when the system silenced this app's
     * own stream, another for any other reason.
     */
    private fun yieldDetail(reason: String): String = if (reason == MicrophoneYieldPolicy.REASON_OWN_STREAM_SILENCED) {
        "系统让本应用静音，已让出麦克风，恢复后将自动继续监听。"
    } else {
        "其他应用正在使用麦克风，已让出，对方结束后将自动恢复监听。"
    }

    companion object {
        private const val CHANNEL_ID = "microphone_listening"
        private const val NOTIFICATION_ID = 1001
        private const val SLEEP_CHECK_MILLIS = 30_000L
        private const val RECOVERY_CHECK_MILLIS = 2_000L

        /**
         * Volatile, so a write from onCreate or onDestroy is seen by any thread that later reads
         * it.
         */
        @Volatile
        private var instance: MicrophoneForegroundService? = null

        /** Runs the side effects that [RecordingController.dispatch] returns. */
        internal fun run(context: Context, effects: List<RecordingSideEffect>) {
            // StartForegroundService always calls startForegroundService, so onStartCommand runs
            // and follows the new state even when the service is already up. UpdateNotification
            // only has an effect while an instance exists.
            val intent = Intent(context, MicrophoneForegroundService::class.java)
            effects.forEach { effect ->
                when (effect) {
                    RecordingSideEffect.StartForegroundService -> ContextCompat.startForegroundService(context, intent)
                    RecordingSideEffect.StopForegroundService -> context.stopService(intent)
                    RecordingSideEffect.UpdateNotification -> instance?.followState()
                }
            }
        }

        /**
         * Does nothing while the service is not running.
         */
        fun startManualRecording() { instance?.startManualRecording() }

        /**
         * Reaches the runner directly; the resulting state change comes back through
         * manualRecordingStateListener.
         */
        fun stopManualRecording() { instance?.runner?.stopManualRecording() }

        /**
         * A sealed segment becomes its row and upload job, and its upload is scheduled when
         * auto-upload is on. This is the one place where a segment is known to be sealed.
         */
        internal fun onSegmentSealed(context: Context, item: LocalRecordingItem) {
            // The controller's in-memory list is updated first, on the calling thread, before any
            // database work starts.
            RecordingController.onSegmentSaved(context, item)
            // Items without a session id stop here, so they get no row, no voice analysis and no
            // upload job.
            val meta = item.toFinalizedMeta() ?: return
            // An unscoped coroutine, so the persist work goes on even if the service is destroyed
            // in the meantime.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    // The voice analysis is stored before the upload job exists, so the upload always finds it.
                    val segmentId = UUID.randomUUID().toString()
                    // The same segmentId goes to both calls, so the analysis rows and the segment
                    // row share one id.
                    SegmentVoiceAnalysis.run(context, IxraTorDatabase.get(context), LocalRecordingStore.recordingsDirectory(context), segmentId, meta)
                    RecordingRepository(context, IxraTorDatabase.get(context), LocalRecordingStore.recordingsDirectory(context))
                        .recordFinalizedSegment(meta, segmentId)
                }.onFailure { error ->
                    DebugEventLog.record("segment_persist_failed", mapOf("file" to item.fileName, "detail" to (error.message ?: "unknown")))
                }
                // Outside runCatching, so when auto-upload is on, an upload run is scheduled even
                // if persisting failed.
                if (Ui2Prefs.autoUpload(context)) UploadScheduler.scheduleNow(context)
            }
        }
    }
}

private const val WAV_HEADER_BYTES = 44L

/**
 * Build a [FinalizedSegmentMeta] from a [LocalRecordingItem].
 *
 * Returns null when the item has no session ID.
 */
internal fun LocalRecordingItem.toFinalizedMeta(): FinalizedSegmentMeta? {
    // Items parsed from file names have no session ID, so they yield no metadata.
    val sid = sessionId ?: return null
    // fileName becomes relativePath, which the repository resolves against the recordings folder
    // with File(store, relativePath).
    return FinalizedSegmentMeta(
        sessionId = sid,
        segmentIndex = segmentIndex,
        mode = if (isManual) RecordingMode.MANUAL else RecordingMode.AUTO,
        startedAtUtcMs = startedAtMillis,
        startedElapsedNs = startedElapsedNs,
        endedAtUtcMs = endedAtMillis,
        endedElapsedNs = endedElapsedNs,
        firstFrameIndex = firstFrameIndex,
        lastFrameIndex = lastFrameIndex,
        sampleRateHz = sampleRateHz,
        vadKind = vadKind,
        relativePath = fileName,
        sizeBytes = sizeBytes,
        overlapFramesBefore = overlapFramesBefore,
    )
}
