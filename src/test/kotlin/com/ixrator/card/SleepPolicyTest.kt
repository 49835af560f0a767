/*
 * Checks SleepPolicy.isWithinSleepWindow for a 23:00–07:00 window that crosses midnight. The start
 * is inclusive and the end exclusive, a disabled schedule never sleeps, and a window whose start
 * equals its end holds no minute.
 */
package com.ixrator.card

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SleepPolicyTest {
    @Test
    fun windowAcrossMidnightHoldsTheNightAndLeavesTheDay() {
        val night = SleepSchedule(enabled = true, startMinutes = 23 * 60, endMinutes = 7 * 60)
        assertTrue(SleepPolicy.isWithinSleepWindow(23 * 60 + 30, night))
        assertTrue(SleepPolicy.isWithinSleepWindow(6 * 60 + 59, night))
        assertFalse(SleepPolicy.isWithinSleepWindow(7 * 60, night))
        assertFalse(SleepPolicy.isWithinSleepWindow(12 * 60, night))
        assertFalse(SleepPolicy.isWithinSleepWindow(23 * 60 + 30, night.copy(enabled = false)))
        assertFalse(SleepPolicy.isWithinSleepWindow(5 * 60, SleepSchedule(true, 5 * 60, 5 * 60)))
    }
}
