/*
 * Requests account deletion with isDeleting raised until either outcome; success clears
 * showDeleteConfirm and calls onLoggedOut, failure writes the error message, or a fixed fallback,
 * into statusMessage.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun deleteAccount(
    isDeleting: MutableState<Boolean>,
    store: GuardSessionStore,
    onLoggedOut: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
    statusMessage: MutableState<String?>
) {
    isDeleting.value = true
    runCatching { store.requestAccountDeletion() }
        .onSuccess {
            showDeleteConfirm.value = false
            onLoggedOut()
        }
        .onFailure { statusMessage.value = it.message ?: "账号注销失败" }
    isDeleting.value = false
}
