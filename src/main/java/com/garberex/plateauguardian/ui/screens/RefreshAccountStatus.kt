/*
 * Refreshes auth status through the store; only failures update statusMessage, with their message
 * or a fallback.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun refreshAccountStatus(
    store: GuardSessionStore,
    statusMessage: MutableState<String?>
) {
    runCatching { store.refreshAuthStatus() }
        .onFailure { statusMessage.value = it.message ?: "刷新失败" }
}
