/*
 * Sends an email code through the store and reports the store's message or the error text in
 * localMessage.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 发送邮箱验证码并启动60秒倒计时。 */
internal suspend fun sendEmailOtpAndCountdown(
    store: GuardSessionStore,
    normalizedEmail: String,
    isEmailResetMode: Boolean,
    emailCountdown: MutableIntState,
    localMessage: MutableState<String?>
) {
    runCatching {
        store.sendEmailOtp(normalizedEmail, isEmailResetMode)
        // This is set only after the send returns without throwing, so a failed send starts no
        // countdown.
        emailCountdown.intValue = 60
    }.onSuccess {
        localMessage.value = store.consumeMessage()
    }.onFailure {
        localMessage.value = it.message ?: "邮箱验证码发送失败"
    }
}
