/*
 * Gives the latest, average, minimum and maximum values of a trend series.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeHealthTrendSummary(
    val latest: Double,
    val avg: Double,
    val min: Double,
    val max: Double,
)
