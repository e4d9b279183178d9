/*
 * One labelled band of a distribution, with its count, whole-number percent and color.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.ui.graphics.Color

internal data class NativeDistributionBand(
    val label: String,
    val count: Int,
    val percent: Int,
    val color: Color,
)
