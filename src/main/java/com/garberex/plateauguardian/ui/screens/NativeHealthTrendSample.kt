/*
 * One timestamped snapshot of all four vitals, where any vital may be null.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeHealthTrendSample(
    val recordedAt: String,
    val spo2: Int? = null,
    val heartRate: Int? = null,
    val hrv: Int? = null,
    val altitude: Int? = null,
)
