/*
 * Reads the current battery state once from the sticky battery-changed broadcast and packs it into
 * a BatterySnapshot.
 */
package com.ixrator.card

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

object BatterySampler {
    fun sample(context: Context): BatterySnapshot {
        // A null receiver registers nothing and only returns the last sticky intent, which can
        // itself be null.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // A missing intent or extra leaves -1 or 0, which flows through as an unknown level or
        // zero readings.
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val temperature = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
        val voltage = intent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0
        return BatterySnapshot(
            levelPercent = if (level >= 0 && scale > 0) (level * 100.0f / scale).toInt() else -1,
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
            temperatureCelsius = temperature / 10.0f,
            voltageMillivolts = voltage,
        )
    }
}
