/*
 * Persists a SleepSchedule in private SharedPreferences under three keys. When a key is missing,
 * load falls back to the same defaults that SleepSchedule declares.
 */
package com.ixrator.card

import android.content.Context

object SleepSettings {
    private const val PREFS_NAME = "vmc_sleep_settings"
    private const val KEY_ENABLED = "sleep_enabled"
    private const val KEY_START = "sleep_start_minutes"
    private const val KEY_END = "sleep_end_minutes"

    private const val DEFAULT_START = 0
    private const val DEFAULT_END = 7 * 60

    /**
     * Values are returned exactly as stored, unclamped; SleepPolicy clamps them when they are
     * used.
     */
    fun load(context: Context): SleepSchedule {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return SleepSchedule(
            enabled = prefs.getBoolean(KEY_ENABLED, true),
            startMinutes = prefs.getInt(KEY_START, DEFAULT_START),
            endMinutes = prefs.getInt(KEY_END, DEFAULT_END)
        )
    }

    fun save(context: Context, schedule: SleepSchedule) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, schedule.enabled)
            .putInt(KEY_START, schedule.startMinutes)
            .putInt(KEY_END, schedule.endMinutes)
            .apply()
    }
}
