package com.garberex.plateauguardian.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's light Material 3 theme; the native pages draw their own backgrounds and text colours.
private val PlateauGuardianColors = lightColorScheme(
    primary = Color(0xFF2E8BFF),
    onPrimary = Color.White,
    background = Color(0xFFF5F5F5),
    surface = Color.White,
    onSurface = Color(0xFF252525),
    error = Color(0xFFD94A4A)
)

@Composable
fun PlateauGuardianTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = PlateauGuardianColors, content = content)
}
