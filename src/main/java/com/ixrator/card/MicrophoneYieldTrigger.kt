package com.ixrator.card

/**
 * Ignores snapshots during a startup grace window after [arm], then fires on the leading edge of
 * a yield reason, at most once until it is armed again or reset.
 */
class MicrophoneYieldTrigger(
    private val startupGraceMillis: Long = DEFAULT_STARTUP_GRACE_MILLIS,
) {
    /**
     * MIN_VALUE means that after reset, snapshots are evaluated with no grace window.
     */
    private var armedAtMillis: Long = Long.MIN_VALUE
    private var lastForeignActive: Boolean = false
    private var fired = false

    fun arm(nowMillis: Long) {
        // Example: arm at 10000 means snapshots are ignored until 11500.
        armedAtMillis = nowMillis + startupGraceMillis
        lastForeignActive = false
        fired = false
    }

    fun reset() {
        armedAtMillis = Long.MIN_VALUE
        lastForeignActive = false
        fired = false
    }

    /** @return non-null yield reason when this snapshot should transition to yielded. */
    fun onSnapshot(yieldReason: String?, nowMillis: Long): String? {
        if (fired) return null
        // Snapshots in the grace window leave lastForeignActive unchanged. A reason present
        // throughout the window fires on the first snapshot after it.
        if (nowMillis < armedAtMillis) return null

        val foreignActive = yieldReason != null
        // Leading edge: fires only when the previous evaluated snapshot had no reason.
        val shouldFire = foreignActive && !lastForeignActive
        lastForeignActive = foreignActive
        if (shouldFire) fired = true
        return if (shouldFire) yieldReason else null
    }

    companion object {
        const val DEFAULT_STARTUP_GRACE_MILLIS = 1500L
    }
}
