/*
 * Carries one metric's trend for a period: a count, its points (empty by default) and an optional
 * summary.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeHealthTrendResponse(
    val metric: String,
    val period: String,
    val count: Int,
    val points: List<NativeHealthTrendPoint> = emptyList(),
    val summary: NativeHealthTrendSummary? = null,
)
