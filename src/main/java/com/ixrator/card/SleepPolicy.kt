/*
 * Converts times of day to minutes since midnight and tests whether a minute falls inside a sleep
 * window, including windows that wrap past midnight.
 */
package com.ixrator.card

import java.time.LocalTime

object SleepPolicy {
    fun minutesOf(time: LocalTime): Int = time.hour * 60 + time.minute

    fun isWithinSleepWindow(nowMinutes: Int, schedule: SleepSchedule): Boolean {
        if (!schedule.enabled) return false
        val start = schedule.startMinutes.coerceIn(0, 24 * 60 - 1)
        val end = schedule.endMinutes.coerceIn(0, 24 * 60 - 1)
        // Equal start and end means an empty window, not a full day.
        if (start == end) return false
        return if (start < end) {
            nowMinutes in start until end
        } else {
            // crosses midnight (e.g. 23:00 → 07:00)
            nowMinutes >= start || nowMinutes < end
        }
    }

    fun formatMinutes(minutes: Int): String {
        val clamped = minutes.coerceIn(0, 24 * 60 - 1)
        return "%02d:%02d".format(clamped / 60, clamped % 60)
    }
}
