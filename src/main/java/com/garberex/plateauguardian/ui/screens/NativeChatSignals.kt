/*
 * Carries optional altitude and SpO2 readings for a chat request; both default to null.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeChatSignals(
    val altitude: Int? = null,
    val spo2: Int? = null,
)
