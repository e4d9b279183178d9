/*
 * One timestamped value in a single-metric trend, with the time kept as a string.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeHealthTrendPoint(
    val recordedAt: String,
    val value: Double,
)
