/*
 * Battery readings: percent is -1 when unknown, temperature in Celsius.
 */
package com.ixrator.card

data class BatterySnapshot(
    val levelPercent: Int,
    val isCharging: Boolean,
    val temperatureCelsius: Float,
    val voltageMillivolts: Int,
)
