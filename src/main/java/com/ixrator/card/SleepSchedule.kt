package com.ixrator.card

/**
 * Sleep window in minutes since midnight; defaults to enabled, 00:00 to 07:00.
 */
data class SleepSchedule(
    val enabled: Boolean = true,
    val startMinutes: Int = 0,
    val endMinutes: Int = 7 * 60,
)
