/*
 * Logs out via the store, then calls onLoggedOut; failures put their message, or a fallback, in
 * statusMessage.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun logoutAccount(
    store: GuardSessionStore,
    onLoggedOut: () -> Unit,
    statusMessage: MutableState<String?>
) {
    runCatching { store.logout() }
        .onSuccess { onLoggedOut() }
        .onFailure { statusMessage.value = it.message ?: "退出失败" }
}
