/*
 * Bundles four integer trend statistics: min, max, average and delta.
 */
package com.garberex.plateauguardian.ui.screens

internal data class NativeTrendSnapshot(
    val min: Int,
    val max: Int,
    val average: Int,
    val delta: Int
)
