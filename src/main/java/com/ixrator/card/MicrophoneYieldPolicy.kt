package com.ixrator.card

/** Pure rules for deciding when microphone capture must yield. */
object MicrophoneYieldPolicy {
    const val REASON_FOREIGN_RECORDER = "foreign_recorder_active"
    /** Android reports our own client as silenced. */
    const val REASON_OWN_STREAM_SILENCED = "own_stream_silenced"

    /**
     * True when any active recording belongs to a session other than [ownSessionId]. When our own
     * session id is unknown, any active recording counts as foreign.
     */
    fun foreignRecorderActive(
        configs: List<ActiveRecordingSnapshot>,
        ownSessionId: Int?,
    ): Boolean {
        // No active recordings never counts as foreign.
        if (configs.isEmpty()) return false
        if (ownSessionId != null) {
            return configs.any { it.sessionId != ownSessionId }
        }
        // With an unknown own id, even our own recording counts as foreign.
        return true
    }

    /**
     * Returns a reason when we must stop/finalize capture, null when safe to keep or start.
     * A silenced own stream is reported before a foreign recorder.
     */
    fun shouldYield(
        configs: List<ActiveRecordingSnapshot>,
        ownSessionId: Int?,
    ): String? {
        // The silenced check needs a known own id. It runs first, so a silenced own stream wins
        // over a foreign recorder.
        if (ownSessionId != null) {
            configs.firstOrNull { it.sessionId == ownSessionId }?.let { own ->
                if (own.isSilenced) return REASON_OWN_STREAM_SILENCED
            }
        }
        return if (foreignRecorderActive(configs, ownSessionId)) {
            REASON_FOREIGN_RECORDER
        } else {
            null
        }
    }
}
