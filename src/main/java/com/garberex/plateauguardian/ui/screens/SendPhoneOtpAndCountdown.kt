package com.garberex.plateauguardian.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 发送手机验证码并启动60秒倒计时；演示模式下自动填入验证码。 */
internal suspend fun sendPhoneOtpAndCountdown(
    store: GuardSessionStore,
    normalizedPhone: String,
    showDemoLoginHints: Boolean,
    countdown: MutableIntState,
    code: MutableState<String>,
    localMessage: MutableState<String?>
) {
    runCatching {
        store.sendOtp(normalizedPhone)
        // Reached only if sendOtp returns, so the countdown and the demo code are never set after
        // a failed send.
        countdown.intValue = 60
        // The demo code fills only a blank field, so a code the user already typed is kept.
        if (showDemoLoginHints && code.value.isBlank()) code.value = LOCAL_DEMO_OTP
    }.onSuccess {
        localMessage.value = store.consumeMessage()
    }.onFailure {
        localMessage.value = it.message ?: "验证码发送失败"
    }
}
