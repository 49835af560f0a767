/*
 * Listens for Android recording-configuration changes, turns each configuration into an
 * ActiveRecordingSnapshot, asks MicrophoneYieldPolicy for a yield reason and passes it through
 * MicrophoneYieldTrigger, which lets onYieldRequired fire at most once per arm. register arms the
 * trigger and then attaches the callback on the given handler, while unregister detaches it and
 * resets the trigger. isForeignRecorderActiveNow is a separate one-shot poll that bypasses the
 * trigger.
 */
package com.ixrator.card

import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Handler

/**
 * Watches active recording configurations through [AudioManager.AudioRecordingCallback] and
 * invokes [onYieldRequired] when another recorder holds the microphone or our own stream is
 * silenced by the OS.
 */
class MicrophoneYieldMonitor(
    private val audioManager: AudioManager,
    private val handler: Handler,
    private val ownSessionIdProvider: () -> Int?,
    private val trigger: MicrophoneYieldTrigger = MicrophoneYieldTrigger(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val onYieldRequired: (reason: String) -> Unit,
) {
    private var registered = false

    @Synchronized
    fun register(nowMillis: Long) {
        if (registered) return
        // The trigger is armed before the callback is attached, so the first callbacks already
        // fall in the grace window. nowMillis must use the same time base as clock, since the
        // deadline is later compared with clock(): register(10_000) ignores snapshots until clock
        // reaches 11_500 with the default grace.
        trigger.arm(nowMillis)
        runCatching {
            audioManager.registerAudioRecordingCallback(callback, handler)
        }.onSuccess {
            // The flag is only set on success, so calling register again retries and re-arms the
            // trigger.
            registered = true
        }.onFailure { error ->
            DebugEventLog.record(
                "mic_yield_monitor_register_failed",
                mapOf("detail" to (error.message ?: "unknown")),
            )
        }
    }

    @Synchronized
    fun unregister() {
        if (!registered) return
        // Errors from unregistering are swallowed, and the trigger and flag are reset regardless.
        runCatching {
            audioManager.unregisterAudioRecordingCallback(callback)
        }
        trigger.reset()
        registered = false
    }

    /**
     * One-shot poll of the currently active recordings. Fails **closed**: on any error the
     * microphone is treated as busy.
     */
    @Synchronized
    fun isForeignRecorderActiveNow(): Boolean {
        return runCatching {
            val snapshots = audioManager.activeRecordingConfigurations.map(::toSnapshot)
            // This poll ignores silencing and the trigger's grace window and fired state.
            MicrophoneYieldPolicy.foreignRecorderActive(snapshots, ownSessionIdProvider())
        }.getOrElse { error ->
            DebugEventLog.record(
                "mic_yield_poll_failed",
                mapOf("detail" to (error.message ?: "unknown")),
            )
            true
        }
    }

    /**
     * Callbacks run on the handler's thread and feed converted snapshots into handleConfigs.
     */
    private val callback = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
            handleConfigs(configs.map(::toSnapshot))
        }
    }

    /** Evaluates a list of active recordings and fires [onYieldRequired] when the trigger allows it. */
    internal fun handleConfigs(configs: List<ActiveRecordingSnapshot>) {
        val reason = MicrophoneYieldPolicy.shouldYield(configs, ownSessionIdProvider())
        // The trigger fires only on the leading edge. For reasons null, foreign, foreign, it
        // returns the reason once, on the second snapshot, and stays silent afterwards until
        // re-armed.
        val fireReason = trigger.onSnapshot(reason, clock())
        if (fireReason != null) {
            // A null own session id is logged as -1.
            DebugEventLog.record(
                "mic_yield_trigger",
                mapOf(
                    "reason" to fireReason,
                    "activeConfigs" to configs.size,
                    "ownSessionId" to (ownSessionIdProvider() ?: -1),
                ),
            )
            onYieldRequired(fireReason)
        }
    }

    companion object {
        /**
         * Only the session id, audio source and silenced flag are kept.
         */
        fun toSnapshot(config: AudioRecordingConfiguration): ActiveRecordingSnapshot =
            ActiveRecordingSnapshot(
                config.clientAudioSessionId,
                config.clientAudioSource,
                config.isClientSilenced,
            )
    }
}
