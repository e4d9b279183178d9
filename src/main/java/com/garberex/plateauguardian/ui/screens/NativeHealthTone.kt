/*
 * Pairs a status label with a text color and background color.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.ui.graphics.Color

internal data class NativeHealthTone(
    val label: String,
    val color: Color,
    val background: Color,
)
