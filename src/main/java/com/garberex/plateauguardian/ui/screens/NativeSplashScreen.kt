/*
 * Draws the start page on a light vertical gradient and leaves it through one of two callbacks. A
 * LaunchedEffect keyed on enabled calls onFinished when enabled is false, and the button's click
 * calls onStartNow. The remembered started flag links the two: after a tap, a later change of
 * enabled to false does not also call onFinished.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The start page: the app name and a start button. Once the app turns enabled off, the splash
 * finishes by itself; the button leaves it at once.
 */
@Composable
fun NativeSplashScreen(
    enabled: Boolean,
    onFinished: () -> Unit,
    onStartNow: () -> Unit,
) {
    // Set before onStartNow runs, so leaving by the button does not finish a second time.
    var started by remember { mutableStateOf(false) }
    // The effect runs on first composition and again each time enabled changes. A screen first
    // shown with enabled false therefore calls onFinished at once.
    LaunchedEffect(enabled) {
        if (!enabled && !started) {
            onFinished()
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFEAF3FF), Color(0xFFF5F5F5)))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The title and tagline are fixed texts in the shared colours from NativeUiKit.
            Text(text = "高原守护", color = NativeText, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Text(text = "生理指标守护 · 高原风险提醒", color = NativeTextSubtle, fontSize = 15.sp)
            Spacer(modifier = Modifier.height(24.dp))
            // The button shares the enabled flag, so it cannot be tapped while the page is
            // finishing by itself.
            NativePrimaryButton(
                text = "立即开始",
                enabled = enabled,
                onClick = {
                    started = true
                    onStartNow()
                },
            )
        }
    }
}
