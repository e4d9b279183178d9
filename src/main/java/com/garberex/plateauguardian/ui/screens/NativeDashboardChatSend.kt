/*
 * Runs one suspending chat round trip: it snapshots the history, packages the current altitude and
 * SpO2, awaits the store's reply, appends it as an assistant message, then clears the sending
 * flag.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Sends the chat history with the current health signals and appends the assistant's reply.
internal suspend fun nativeDashboardChatSend(
    store: GuardSessionStore,
    text: String,
    messages: SnapshotStateList<NativeChatContextMessage>,
    health: NativeHealthOverview,
    isSending: MutableState<Boolean>,
) {
    // The copy is taken before suspending, so later list changes cannot alter the history sent.
    val history = messages.toList()
    val signals = NativeChatSignals(
        altitude = health.altitude,
        spo2 = health.spo2,
    )
    val result = store.chat(text, history, signals)
    messages += NativeChatContextMessage(role = "assistant", content = result)
    // Reached only after a reply is appended; an exception from chat skips this reset.
    isSending.value = false
}
