/*
 * Captures 16 kHz mono microphone audio on a worker thread and runs each frame through a voice
 * activity detector, a hangover smoother and a speech gate, then writes the speech the gate
 * accepts to WAV segment files. The public control methods only set atomic flags from the caller's
 * thread. The worker reads the yield and pause flags before each read and the manual-recording
 * flags on each frame it reads. Gate events drive one open segment writer: a start opens it,
 * continued frames are appended, and an end, a length split, a yield, a failure or a stop
 * finalizes it and hands the result to the saved-segment listener with session metadata added.
 * Call start before stop; stop joins the worker before it closes the detector.
 */
package com.ixrator.card

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.ixrator.card.ui2.Ui2Prefs
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Lint's permission check is suppressed, so a missing record permission shows up at runtime as the
 * SecurityException that captureLoop catches and reports through errorListener.
 */
@SuppressLint("MissingPermission")
class VoiceCaptureRunner(
    private val context: Context,
    private val vadKind: VadKind,
    private val hangoverMillis: Int,
    private val confirmationMillisRequired: Int,
    private val continuationConfirmationMillisRequired: Int,
    private val metricsListener: (CaptureMetrics) -> Unit,
    private val segmentSavedListener: (LocalRecordingItem) -> Unit,
    private val preemptedListener: (String) -> Unit,
    private val errorListener: (String) -> Unit,
    private val manualRecordingStateListener: (Boolean) -> Unit = {},
    private val yieldedListener: (String) -> Unit = {},
    private val segmentSessionIdListener: (String?) -> Unit = {},
) {
    // Only start sets this, through a compare-and-set, so a second start while running launches no
    // second worker. stop, a yield and every failure path clear it, and the worker loop exits on
    // its next check.
    private val running = AtomicBoolean(false)
    // While set, the worker sleeps in 80 ms steps instead of reading, so no frames reach the gate,
    // but a yield is still honoured. Any open segment stays open across a pause.
    private val paused = AtomicBoolean(false)
    // The worker consumes this and the stop flag below only when a frame has actually been read,
    // so a request made while paused waits until capture resumes.
    private val manualRecordingRequested = AtomicBoolean(false)
    private val manualStopRequested = AtomicBoolean(false)
    // Checked before every read and during pauses. Clearing it by compare-and-set means each
    // request ends capture once.
    private val yieldRequested = AtomicBoolean(false)

    // Written before yieldRequested is set, so a worker that sees the flag also sees these values.
    private val yieldReasonCode = AtomicReference<String?>(null)
    private val yieldUserDetail = AtomicReference<String?>(null)

    // Written by the worker and read through audioSessionId from other threads. It is non-null
    // only between startRecording and release.
    @Volatile
    private var activeSessionId: Int? = null

    val audioSessionId: Int? get() = activeSessionId

    // Built once per runner. start only resets it, while stop closes it.
    private val detector: VoiceActivityDetector = createVoiceActivityDetector(vadKind, context)
    private val smoother = VadHangoverSmoother(hangoverMillis.toLong())

    private var worker: Thread? = null
    private var audioRecord: AudioRecord? = null
    // Touched only on the worker thread. At most one segment file is open at a time, and it is
    // non-null exactly while that file is open.
    private var segmentWriter: WavSegmentWriter? = null

    private val frameMillis = vadKind.frameMillis
    // The same rate configures the AudioRecord and every segment writer, so the files match the
    // captured audio.
    private val sampleRateHz = 16000
    private val samplesPerFrame = vadKind.samplesPerFrame
    // The segment length saved on the settings page, read once per runner.
    private val maxSegmentMillis = Ui2Prefs.segmentMinutes(context) * 60_000L

    // Keeps about 1.5 s of audio before the first speech frame.
    private val preRollBuffer = PreRollBuffer(1500 / frameMillis)
    // The 15 s silence timeout is fixed here, whatever the settings page says. The two
    // confirmation windows come from the constructor.
    private val speechGate = SpeechGate(
        silenceTimeoutMillis = 15000L,
        confirmationMillisRequired = confirmationMillisRequired.toLong(),
        continuationConfirmationMillisRequired = continuationConfirmationMillisRequired.toLong(),
    )

    private var currentSegmentIsManual = false
    private var currentSegmentFirstFrameIndex = 0L
    private var currentSegmentStartedElapsedNs = 0L
    private var currentSegmentIndex = 0

    private var currentSessionId: String? = null
    // Counts segments opened by the gate over the runner's lifetime. start never resets it, and
    // length splits number their files from the parent's index instead.
    private var segmentCounter = 0
    // Holds the metadata of the open segment. It is set together with segmentWriter, and
    // finalizeOpenSegment clears it, so maybeSplitSegment only acts while a file is open.
    private var pendingMeta: SegmentMeta? = null
    // Frame numbering restarts at zero on each start. After each read it is one past the last
    // frame's sequence.
    private var sequence = 0L
    // Counts reads that returned zero or an error code other than the two treated as fatal.
    private var droppedFrames = 0L
    // Starting at zero makes the first loop iteration log a battery sample at once.
    private var lastBatterySampleAtMillis = 0L

    // The reset calls and the clearing of the event log happen on the caller's thread before the
    // worker exists, so the worker starts from a clean gate, frame count and log.
    fun start() {
        if (!running.compareAndSet(false, true)) return
        paused.set(false)
        detector.reset()
        smoother.reset()
        speechGate.reset()
        sequence = 0L
        droppedFrames = 0L
        DebugEventLog.clear()
        DebugEventLog.record(
            "vad_engine_selected",
            mapOf(
                "kind" to detector.kind.displayName,
                "model" to detector.modelVersion,
                "hangoverMs" to hangoverMillis,
                "confirmationRequiredMs" to confirmationMillisRequired,
                "continuationRequiredMs" to continuationConfirmationMillisRequired,
            ),
        )
        logBattery(event = "capture_start")
        // All audio reading, gate handling and file writing from here on runs on this thread.
        worker = Thread(::captureLoop, "voice-capture-prototype").also { it.start() }
    }

    // Metrics are published from the caller's thread. With no decision passed, the reported reason
    // becomes "paused".
    fun pause() {
        paused.set(true)
        DebugEventLog.record("capture_pause")
        publishMetrics()
    }

    fun resume() {
        paused.set(false)
        DebugEventLog.record("capture_resume")
        publishMetrics()
    }

    // Takes effect on the next frame read. If a stop request is pending on that same frame, this
    // request is dropped.
    fun startManualRecording() {
        manualRecordingRequested.set(true)
        DebugEventLog.record("manual_recording_requested")
    }

    fun stopManualRecording() {
        manualStopRequested.set(true)
        DebugEventLog.record("manual_recording_stop_requested")
    }

    // The flags are set in this order so that the reason and detail are in place before the worker
    // can see the request.
    fun requestYield(reasonCode: String, userDetail: String) {
        yieldReasonCode.set(reasonCode)
        yieldUserDetail.set(userDetail)
        yieldRequested.set(true)
        DebugEventLog.record("mic_yield_requested", mapOf("reason" to reasonCode))
    }

    // Runs on the caller's thread. Releasing the record makes a blocking read on the worker
    // return, and the worker's finally block may release it again, which runCatching absorbs. The
    // worker is joined before the detector closes, so no frame reaches a closed detector and no old
    // worker outlives the stop.
    fun stop() {
        // Clearing the flag first means the worker leaves its loop once the blocking read returns
        // after the release below.
        running.set(false)
        paused.set(false)
        DebugEventLog.record("capture_stop")
        logBattery(event = "capture_stop_battery")

        audioRecord?.let { record ->
            runCatching {
                if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop()
                }
            }
            runCatching { record.release() }
        }
        audioRecord = null
        activeSessionId = null
        worker?.interrupt()
        // The join blocks until the worker's finally block has finalized any open segment and
        // published its metrics, so segmentSavedListener has fired before stop returns.
        worker?.join()
        worker = null
        detector.close()
        preRollBuffer.clear()
        // Published after the worker's own last metrics, so listeners end on a stopped state.
        publishMetrics(forceStopped = true)
    }

    // Every exit, whether normal, yield, read failure, interrupt or exception, passes through the
    // finally block. That block releases the record and closes any open segment.
    private fun captureLoop() {
        try {
            val record = createAudioRecord()
            audioRecord = record
            // A record that failed to initialize is reported as a preemption, not an error, and
            // the thread ends without reading.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                running.set(false)
                finalizeOpenSegment(System.currentTimeMillis())
                preemptedListener("microphone_not_initialized")
                DebugEventLog.record("microphone_not_initialized")
                return
            }

            record.startRecording()
            activeSessionId = record.audioSessionId
            DebugEventLog.record(
                "audio_record_started",
                mapOf(
                    "sampleRate" to sampleRateHz,
                    "frameMs" to frameMillis,
                    "vadKind" to detector.kind.displayName,
                    "hangoverMs" to hangoverMillis,
                    "confirmationRequiredMs" to confirmationMillisRequired,
                    "continuationRequiredMs" to continuationConfirmationMillisRequired,
                    "audioSessionId" to record.audioSessionId,
                )
            )
            // One buffer is reused for every read. Each PcmFrame gets its own copy, so frames kept
            // in the pre-roll buffer or the gate are not overwritten by later reads.
            val frameBuffer = ShortArray(samplesPerFrame)
            publishMetrics()

            while (running.get()) {
                // The yield check sits inside the paused branch too, so an app can take the
                // microphone back while capture is paused.
                if (paused.get()) {
                    if (consumeYieldIfRequested()) break
                    Thread.sleep(80)
                    continue
                }

                if (consumeYieldIfRequested()) break

                maybeLogBattery()

                // In blocking mode the call waits for a full frame and returns the number of
                // shorts read or a negative error code.
                val read = record.read(frameBuffer, 0, frameBuffer.size, AudioRecord.READ_BLOCKING)
                when {
                    // These two codes mean the record can no longer be used, so capture ends. The
                    // open segment is saved and the reason, such as audio_read_failed followed by
                    // the code, goes to preemptedListener.
                    read == AudioRecord.ERROR_DEAD_OBJECT || read == AudioRecord.ERROR_INVALID_OPERATION -> {
                        running.set(false)
                        val reason = "audio_read_failed_${read}"
                        finalizeOpenSegment(System.currentTimeMillis())
                        preemptedListener(reason)
                        DebugEventLog.record("audio_read_failed", mapOf("code" to read))
                        break
                    }
                    // Any other zero or negative result is counted and the loop simply tries
                    // again.
                    read <= 0 -> {
                        droppedFrames += 1
                    }
                    else -> {
                        // A short read keeps only the samples actually filled, so a 300-sample
                        // read into a 480-sample buffer yields a 300-sample frame.
                        val frame = PcmFrame(
                            sequence = sequence++,
                            timestampMillis = System.currentTimeMillis(),
                            sampleRateHz = sampleRateHz,
                            samples = if (read == frameBuffer.size) frameBuffer.copyOf() else frameBuffer.copyOf(read),
                        )

                        // A pending stop request cancels a pending start request.
                        val stopWanted = manualStopRequested.getAndSet(false)
                        // If both flags are set on the same frame, the stop wins and the start
                        // request is discarded.
                        val startWanted = if (stopWanted) {
                            manualRecordingRequested.set(false)
                            false
                        } else {
                            manualRecordingRequested.getAndSet(false)
                        }

                        if (stopWanted) {
                            // A stop request is ignored unless the gate is in manual mode.
                            if (speechGate.snapshot(frame.timestampMillis).mode == SpeechGateMode.MANUAL_RECORDING) {
                                val event = speechGate.stopManualRecording(frame)
                                handleSegmentAudio(listOf(event))
                                logGateEvent(event)
                                DebugEventLog.record("manual_recording_stopped", mapOf("seq" to frame.sequence))
                                manualRecordingStateListener(false)
                            }
                        }

                        if (startWanted) {
                            val currentGate = speechGate.snapshot(frame.timestampMillis)
                            // A start request is ignored while already recording manually.
                            // Otherwise any automatic segment is saved first, so the manual
                            // segment opens in a new file.
                            if (currentGate.mode != SpeechGateMode.MANUAL_RECORDING) {
                                finalizeOpenSegment(frame.timestampMillis)
                                val event = speechGate.startManualRecording(frame)
                                handleSegmentAudio(listOf(event))
                                logGateEvent(event)
                                DebugEventLog.record("manual_recording_started", mapOf("seq" to frame.sequence))
                                manualRecordingStateListener(true)
                            }
                        }

                        val gateSnapshot = speechGate.snapshot(frame.timestampMillis)
                        // In manual mode every frame gets a fixed speech decision with probability
                        // 1, so the gate keeps recording regardless of the audio. The detector,
                        // the smoother and the pre-roll buffer are skipped for these frames.
                        if (gateSnapshot.mode == SpeechGateMode.MANUAL_RECORDING) {
                            val events = speechGate.accept(
                                frame = frame,
                                decision = VadDecision(
                                    isSpeech = true,
                                    probability = 1f,
                                    rms = 0f,
                                    noiseFloor = 0f,
                                    reason = "manual_recording",
                                    modelVersion = "manual",
                                ),
                                preRollFrames = emptyList(),
                            )
                            handleSegmentAudio(events)
                            // manualMode forces the reported gate mode, speech flag, silence and
                            // reason to manual values even if the gate snapshot says otherwise.
                            publishMetrics(manualMode = true)
                            maybeSplitSegment(frame)
                            continue
                        }

                        // The snapshot is taken before the current frame is added. A segment that
                        // starts on this frame therefore gets pre-roll without this frame, which
                        // is written separately as the first speech frame.
                        val preRollSnapshot = preRollBuffer.snapshot()
                        preRollBuffer.add(frame)
                        val rawDecision = detector.accept(frame)
                        val smoothedDecision = smoother.accept(frame, rawDecision)
                        val gateEvents = speechGate.accept(frame, smoothedDecision.smoothedDecision, preRollSnapshot)
                        handleSegmentAudio(gateEvents)
                        logGateEvents(gateEvents, smoothedDecision)
                        publishMetrics(smoothedDecision)
                        maybeSplitSegment(frame)
                    }
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (_: SecurityException) {
            running.set(false)
            finalizeOpenSegment(System.currentTimeMillis())
            DebugEventLog.record("record_audio_permission_missing")
            errorListener("record_audio_permission_missing")
        } catch (error: Throwable) {
            running.set(false)
            val reason = error.message ?: "capture_failed"
            finalizeOpenSegment(System.currentTimeMillis())
            DebugEventLog.record("capture_failed", mapOf("detail" to reason))
            errorListener(reason)
        } finally {
            runCatching { audioRecord?.stop() }
            runCatching { audioRecord?.release() }
            audioRecord = null
            activeSessionId = null
            finalizeOpenSegment(System.currentTimeMillis())
            publishMetrics(forceStopped = !running.get())
        }
    }

    // Returns true only when a pending yield was consumed. The caller then leaves the loop, and
    // the finally block in captureLoop still runs.
    private fun consumeYieldIfRequested(): Boolean {
        if (!yieldRequested.compareAndSet(true, false)) return false
        val now = System.currentTimeMillis()
        // Read before the segment is finalized so the listener can be told that manual recording
        // ended. The segment count logged below is read afterwards.
        val wasManual = speechGate.snapshot(now).mode == SpeechGateMode.MANUAL_RECORDING
        finalizeOpenSegment(now)
        running.set(false)

        // With no reason, "unknown" is logged. With no detail, the reason is passed to
        // yieldedListener instead.
        val reason = yieldReasonCode.getAndSet(null) ?: "unknown"
        val detail = yieldUserDetail.getAndSet(null) ?: reason
        DebugEventLog.record(
            "mic_yielded",
            mapOf(
                "reason" to reason,
                "wasManualRecording" to wasManual,
                "segmentCount" to speechGate.snapshot(now).segmentCount,
            ),
        )
        if (wasManual) {
            manualRecordingStateListener(false)
        }
        yieldedListener(detail)
        return true
    }

    // getMinBufferSize can return a negative error code. In that case maxOf falls back to the
    // frame-based size, for example 480 samples × 2 bytes × 8 = 7680 bytes.
    private fun createAudioRecord(): AudioRecord {
        val minBufferSize = AudioRecord.getMinBufferSize(
            sampleRateHz,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // Room for at least eight 16-bit frames.
        val targetBufferSize = maxOf(minBufferSize, samplesPerFrame * 2 * 8)
        return AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRateHz)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build()
            )
            .setBufferSizeInBytes(targetBufferSize)
            .build()
    }

    // Events are handled in the order the gate emitted them. An end followed by a start in one
    // list therefore closes the old file before the new one opens.
    private fun handleSegmentAudio(events: List<SpeechGateEvent>) {
        events.forEach { event ->
            when (event) {
                is SpeechGateEvent.SegmentStarted -> {
                    // The file is stamped with the first speech frame's time, even though the
                    // pre-roll audio written before it is older.
                    val writer = LocalRecordingStore.createWriter(
                        context = context,
                        sampleRateHz = sampleRateHz,
                        vadKind = detector.kind,
                        startedAtMillis = event.firstSpeechFrame.timestampMillis,
                    )
                    segmentWriter = writer
                    writer.writeFrames(event.preRollFrames)
                    writer.writeFrame(event.firstSpeechFrame)
                    // Each segment the gate starts gets a new random session id. Files produced by
                    // length splits reuse it.
                    val sessionId = UUID.randomUUID().toString()
                    pendingMeta = SegmentMeta(
                        sessionId = sessionId,
                        segmentIndex = segmentCounter++,
                        isManual = speechGate.snapshot(event.firstSpeechFrame.timestampMillis).mode ==
                            SpeechGateMode.MANUAL_RECORDING,
                        firstFrameIndex = event.firstSpeechFrame.sequence,
                        startedElapsedNs = System.nanoTime(),
                    )
                    segmentSessionIdListener(pendingMeta?.sessionId)
                    DebugEventLog.record(
                        "recording_file_started",
                        mapOf(
                            "seq" to event.firstSpeechFrame.sequence,
                            "preRollFrames" to event.preRollFrames.size,
                            "sampleRate" to sampleRateHz,
                            "vadKind" to detector.kind.displayName,
                        )
                    )
                }
                is SpeechGateEvent.SegmentContinued -> {
                    // With no open writer, the frame is dropped.
                    segmentWriter?.writeFrame(event.frame)
                }
                is SpeechGateEvent.SegmentEnded -> {
                    // The final frame is written before finalizing, and its timestamp becomes the
                    // file's end time.
                    segmentWriter?.writeFrame(event.finalFrame)
                    finalizeOpenSegment(event.finalFrame.timestampMillis)
                }
                is SpeechGateEvent.ConfirmationStarted,
                is SpeechGateEvent.ConfirmationCancelled -> Unit
            }
        }
    }

    // Used only on the manual-recording path, which has no VAD decision to log. Its events carry a
    // mode of "manual" in place of scores.
    private fun logGateEvent(event: SpeechGateEvent) {
        when (event) {
            is SpeechGateEvent.SegmentStarted -> {
                DebugEventLog.record(
                    "segment_started",
                    mapOf(
                        "seq" to event.firstSpeechFrame.sequence,
                        "preRollFrames" to event.preRollFrames.size,
                        "vadKind" to detector.kind.displayName,
                        "mode" to "manual",
                    )
                )
            }
            is SpeechGateEvent.SegmentEnded -> {
                DebugEventLog.record(
                    "segment_ended",
                    mapOf(
                        "seq" to event.finalFrame.sequence,
                        "silenceMs" to event.silenceMillis,
                        "vadKind" to detector.kind.displayName,
                        "mode" to "manual",
                    )
                )
            }
            else -> Unit
        }
    }

    // overlapFramesBefore counts frames repeated from the previous file at the start of this one.
    // It is zero for segments the gate opens.
    private data class SegmentMeta(
        val sessionId: String,
        val segmentIndex: Int,
        val isManual: Boolean,
        val firstFrameIndex: Long,
        val startedElapsedNs: Long,
        val overlapFramesBefore: Int = 0,
    )

    // The writer and metadata are detached before finalizing, so a repeated call is a no-op. If
    // finalizeSegment returns null, no listener is called, not even the session-id reset.
    private fun finalizeOpenSegment(endedAtMillis: Long) {
        val writer = segmentWriter ?: return
        segmentWriter = null
        val meta = pendingMeta
        pendingMeta = null
        val base = writer.finalizeSegment(endedAtMillis) ?: return
        /**
         * Without metadata the writer's own result is reported unchanged.
         */
        val enriched = if (meta != null) {
            base.copy(
                sessionId = meta.sessionId,
                segmentIndex = meta.segmentIndex,
                isManual = meta.isManual,
                firstFrameIndex = meta.firstFrameIndex,
                // sequence has already moved past the last frame read.
                lastFrameIndex = sequence - 1,
                startedElapsedNs = meta.startedElapsedNs,
                endedElapsedNs = System.nanoTime(),
                overlapFramesBefore = meta.overlapFramesBefore,
            )
        } else {
            base
        }
        /**
         * Tells the listener that no segment is open now. A split immediately reports the session
         * id again.
         */
        segmentSessionIdListener(null)
        DebugEventLog.record(
            "recording_file_finalized",
            mapOf(
                "file" to enriched.fileName,
                "durationMs" to enriched.durationMillis,
                "sizeBytes" to enriched.sizeBytes,
                "vadKind" to enriched.vadKind,
                "sessionId" to (enriched.sessionId ?: "none"),
                "segmentIndex" to enriched.segmentIndex,
            )
        )
        segmentSavedListener(enriched)
    }

    // Runs after every frame on both paths. Elapsed time comes from frame indices and frame
    // length, not from the wall clock.
    private fun maybeSplitSegment(frame: PcmFrame) {
        val meta = pendingMeta ?: return

        val elapsedMs = SegmentSplitPolicy.elapsedMillis(
            firstFrameIndex = meta.firstFrameIndex,
            currentFrameIndex = frame.sequence,
            frameMillis = frameMillis,
        )

        if (SegmentSplitPolicy.shouldSplit(elapsedMs, maxSegmentMillis)) {
            splitSegmentAt(frame, meta, elapsedMs)
        }
    }

    // Only the file changes. The speech gate is not told, so it still treats the audio as one
    // ongoing segment and keeps sending continued frames to the new writer.
    private fun splitSegmentAt(frame: PcmFrame, meta: SegmentMeta, elapsedMs: Long) {
        finalizeOpenSegment(frame.timestampMillis)

        val currentGateSnapshot = speechGate.snapshot(frame.timestampMillis)
        val isManual = currentGateSnapshot.mode == SpeechGateMode.MANUAL_RECORDING

        // Automatic segments repeat the last buffered frame at the start of the next file.
        val overlapCount = if (isManual) 0 else SegmentSplitPolicy.OVERLAP_FRAMES
        // On the automatic path the current frame was added to the pre-roll buffer and written to
        // the old file before this runs, so the overlap includes it. Manual frames never enter
        // that buffer, so manual splits take no overlap.
        val overlapFrames: List<PcmFrame> = if (overlapCount > 0) {
            preRollBuffer.snapshot().takeLast(overlapCount)
        } else {
            emptyList()
        }

        val firstOverlapFrame = overlapFrames.firstOrNull()
        // With overlap, the new file starts at the first repeated frame. Without it, the file
        // starts at the next frame; a split on frame 1000 starts the new file at 1001.
        val newFirstFrameIndex = firstOverlapFrame?.sequence ?: (frame.sequence + 1)

        val writer = LocalRecordingStore.createWriter(
            context = context,
            sampleRateHz = sampleRateHz,
            vadKind = detector.kind,
            startedAtMillis = frame.timestampMillis,
        )
        segmentWriter = writer

        writer.writeFrames(overlapFrames)

        // Keeps the parent's session id and increments its index without touching segmentCounter,
        // so all files of one long recording share an id and count up from its index.
        pendingMeta = SegmentMeta(
            sessionId = meta.sessionId,
            segmentIndex = meta.segmentIndex + 1,
            isManual = isManual,
            firstFrameIndex = newFirstFrameIndex,
            startedElapsedNs = System.nanoTime(),
            overlapFramesBefore = overlapFrames.size,
        )
        segmentSessionIdListener(meta.sessionId)

        DebugEventLog.record(
            "segment_split_30min",
            mapOf(
                "sessionId" to meta.sessionId,
                "oldSegmentIndex" to meta.segmentIndex,
                "newSegmentIndex" to (meta.segmentIndex + 1),
                "elapsedMillis" to elapsedMs,
                "overlapFrames" to overlapFrames.size,
            ),
        )
    }
    // Decimal fields are formatted with the default locale, so the separator can be a comma.
    // Segment-end entries leave out the score fields and log only silence and configuration.
    private fun logGateEvents(events: List<SpeechGateEvent>, decision: SmoothedVadDecision) {
        val rawDecision = decision.rawDecision
        val smoothedDecision = decision.smoothedDecision
        val baseDetails = mapOf(
            "score" to String.format("%.3f", smoothedDecision.probability),
            "rms" to String.format("%.4f", smoothedDecision.rms),
            "vadKind" to detector.kind.displayName,
            "rawSpeech" to rawDecision.isSpeech,
            "smoothedSpeech" to smoothedDecision.isSpeech,
            "hangoverMs" to hangoverMillis,
            "hangoverLeftMs" to decision.hangoverRemainingMillis,
            "confirmationRequiredMs" to confirmationMillisRequired,
            "continuationRequiredMs" to continuationConfirmationMillisRequired,
        )
        events.forEach { event ->
            when (event) {
                is SpeechGateEvent.ConfirmationStarted -> {
                    DebugEventLog.record(
                        "vad_confirmation_started",
                        baseDetails + mapOf(
                            "seq" to event.frame.sequence,
                        )
                    )
                }
                is SpeechGateEvent.ConfirmationCancelled -> {
                    DebugEventLog.record(
                        "vad_confirmation_cancelled",
                        baseDetails + mapOf(
                            "seq" to event.frame.sequence,
                            "confirmedMs" to event.confirmedMillis,
                        )
                    )
                }
                is SpeechGateEvent.SegmentStarted -> {
                    DebugEventLog.record(
                        "segment_started",
                        baseDetails + mapOf(
                            "seq" to event.firstSpeechFrame.sequence,
                            "confirmedMs" to event.confirmedMillis,
                            "preRollFrames" to event.preRollFrames.size,
                        )
                    )
                }
                is SpeechGateEvent.SegmentEnded -> {
                    DebugEventLog.record(
                        "segment_ended",
                        mapOf(
                            "seq" to event.finalFrame.sequence,
                            "silenceMs" to event.silenceMillis,
                            "vadKind" to detector.kind.displayName,
                            "hangoverMs" to hangoverMillis,
                            "confirmationRequiredMs" to confirmationMillisRequired,
                            "continuationRequiredMs" to continuationConfirmationMillisRequired,
                        )
                    )
                }
                is SpeechGateEvent.SegmentContinued -> {
                    // no-op
                }
            }
        }
    }

    // Samples at most once per 60 s of wall-clock time. It is only reached before a read, so no
    // samples are taken while paused.
    private fun maybeLogBattery() {
        val now = System.currentTimeMillis()
        if (now - lastBatterySampleAtMillis >= 60_000L) {
            lastBatterySampleAtMillis = now
            logBattery(event = "battery_sample")
        }
    }

    private fun logBattery(event: String) {
        val battery = BatterySampler.sample(context)
        DebugEventLog.record(
            event,
            mapOf(
                "batteryPercent" to battery.levelPercent,
                "charging" to battery.isCharging,
                "tempC" to String.format("%.1f", battery.temperatureCelsius),
                "voltageMv" to battery.voltageMillivolts,
            )
        )
    }

    // Called from both the caller's thread (pause, resume, stop) and the worker. Each call takes a
    // fresh gate snapshot at the current time.
    private fun publishMetrics(
        lastDecision: SmoothedVadDecision? = null,
        forceStopped: Boolean = false,
        manualMode: Boolean = false,
    ) {
        val now = System.currentTimeMillis()
        val snapshot = speechGate.snapshot(now)
        metricsListener(
            CaptureMetrics(
                isCaptureRunning = running.get() && !forceStopped,
                vadKind = detector.kind,
                gateMode = if (manualMode) SpeechGateMode.MANUAL_RECORDING else snapshot.mode,
                segmentCount = snapshot.segmentCount,
                preRollFrameCount = preRollBuffer.size(),
                droppedFrameCount = droppedFrames,
                lastRms = lastDecision?.smoothedDecision?.rms ?: 0f,
                lastVadScore = lastDecision?.smoothedDecision?.probability ?: 0f,
                lastRawDecisionIsSpeech = lastDecision?.rawDecision?.isSpeech ?: false,
                lastDecisionIsSpeech = if (manualMode) true else snapshot.lastDecisionIsSpeech,
                confirmationMillis = snapshot.confirmationMillis,
                silenceMillis = if (manualMode) 0L else snapshot.silenceMillis,
                hangoverMillis = hangoverMillis,
                confirmationRequiredMillis = confirmationMillisRequired,
                continuationConfirmationRequiredMillis = continuationConfirmationMillisRequired,
                hangoverRemainingMillis = lastDecision?.hangoverRemainingMillis ?: 0L,
                lastVadReason = if (manualMode) "manual_recording" else lastDecision?.smoothedDecision?.reason ?: if (paused.get()) "paused" else "waiting",
                lastVadModelVersion = if (manualMode) "manual" else lastDecision?.smoothedDecision?.modelVersion ?: detector.modelVersion,
                sampleRateHz = sampleRateHz,
                frameMillis = frameMillis,
            )
        )
    }
}
