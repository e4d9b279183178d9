/*
 * Holds one chat turn as a role label plus its text.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeChatContextMessage(
    val role: String,
    val content: String,
)
