/*
 * Holds max, min and delta integers; unlike NativeTrendSnapshot, it has no average.
 */
package com.garberex.plateauguardian.ui.screens

internal data class ProfileTrendSummary(
    val max: Int,
    val min: Int,
    val delta: Int
)
