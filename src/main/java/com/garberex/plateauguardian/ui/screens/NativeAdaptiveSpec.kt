package com.garberex.plateauguardian.ui.screens

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Sizing values for one width class, so a layout reads a single spec.
 */
data class NativeAdaptiveSpec(
    val widthClass: NativeWidthClass,
    val pageMaxWidth: Dp,
    val horizontalPadding: Dp,
    val verticalSpacing: Dp,
    val heroCorner: Dp,
    val cardCorner: Dp,
    val cardPadding: Dp,
    val titleSize: TextUnit,
    val bodySize: TextUnit
)
