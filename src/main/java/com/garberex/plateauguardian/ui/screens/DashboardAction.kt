package com.garberex.plateauguardian.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One dashboard entry (a quick-entry chip on NativeDashboardScreen).
 */
internal data class DashboardAction(
    val label: String,
    val icon: ImageVector,
    val accent: List<Color>,
    val onClick: () -> Unit
)
