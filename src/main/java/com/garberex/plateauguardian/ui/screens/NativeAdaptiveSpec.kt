/*
 * Turns the window width in dp into one of three fixed layout presets (sizes, paddings, corner
 * radii, text sizes and grid columns) and shares the preset through a composition local.
 * rememberNativeAdaptiveSpec builds the preset from the current configuration, while
 * nativeAdaptiveSpec reads whichever preset is provided higher in the tree.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each field is fixed for its width class; nothing is scaled between the breakpoints.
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
    val gridColumns: Int,
    val horizontalSpacing: Dp,
    val textAreaMinLines: Int,
    val innerSpacing: Dp,
    val bodySize: TextUnit
)

// The spec for each width class; windows under 360dp are Compact, under 600dp Standard.
private fun nativeAdaptiveSpecFor(widthDp: Int): NativeAdaptiveSpec =
    when {
        /**
         * For example, 320dp gives Compact with one grid column, 411dp gives Standard with two,
         * and 600dp or more gives Expanded with three.
         */
        widthDp < 360 -> NativeAdaptiveSpec(
            widthClass = NativeWidthClass.Compact,
            pageMaxWidth = 560.dp,
            horizontalPadding = 16.dp,
            verticalSpacing = 12.dp,
            heroCorner = 24.dp,
            cardCorner = 18.dp,
            cardPadding = 16.dp,
            titleSize = 24.sp,
            bodySize = 14.sp,
            gridColumns = 1,
            horizontalSpacing = 10.dp,
            textAreaMinLines = 3,
            innerSpacing = 8.dp
        )
        widthDp < 600 -> NativeAdaptiveSpec(
            widthClass = NativeWidthClass.Standard,
            pageMaxWidth = 640.dp,
            horizontalPadding = 20.dp,
            verticalSpacing = 14.dp,
            heroCorner = 28.dp,
            cardCorner = 20.dp,
            cardPadding = 18.dp,
            titleSize = 26.sp,
            bodySize = 15.sp,
            gridColumns = 2,
            horizontalSpacing = 12.dp,
            textAreaMinLines = 4,
            innerSpacing = 10.dp
        )
        else -> NativeAdaptiveSpec(
            widthClass = NativeWidthClass.Expanded,
            pageMaxWidth = 960.dp,
            horizontalPadding = 32.dp,
            verticalSpacing = 16.dp,
            heroCorner = 32.dp,
            cardCorner = 22.dp,
            cardPadding = 20.dp,
            titleSize = 28.sp,
            bodySize = 16.sp,
            gridColumns = 3,
            horizontalSpacing = 16.dp,
            textAreaMinLines = 6,
            innerSpacing = 12.dp
        )
    }

/**
 * Without a provider, readers get the 360dp preset, which is Standard.
 */
val LocalNativeAdaptiveSpec = compositionLocalOf { nativeAdaptiveSpecFor(360) }

// The width class follows the current window width.
@Composable
fun rememberNativeAdaptiveSpec(): NativeAdaptiveSpec {
    val widthDp = LocalConfiguration.current.screenWidthDp
    // Rebuilt only when screenWidthDp changes, for example on rotation or window resize. Other
    // configuration changes reuse the same object.
    return remember(widthDp) { nativeAdaptiveSpecFor(widthDp) }
}

/**
 * Returns the provided preset, not the live width, so it matches rememberNativeAdaptiveSpec only
 * where that value is provided to LocalNativeAdaptiveSpec.
 */
@Composable
fun nativeAdaptiveSpec(): NativeAdaptiveSpec = LocalNativeAdaptiveSpec.current
