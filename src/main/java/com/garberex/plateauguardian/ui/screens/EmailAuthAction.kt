/*
 * Runs one account action from the form state and reports its outcome in localMessage: email mode
 * picks registration, reset or password login from the flags, and any other mode signs in by phone
 * code.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.runtime.MutableState

/** 按当前模式执行邮箱注册、重置密码、邮箱登录或手机验证码登录。 */
internal suspend fun emailAuthAction(
    isEmailRegisterMode: Boolean,
    store: GuardSessionStore,
    isEmailResetMode: Boolean,
    authMode: MutableState<String>,
    email: MutableState<String>,
    emailCode: MutableState<String>,
    password: MutableState<String>,
    emailNickname: MutableState<String>,
    phone: MutableState<String>,
    code: MutableState<String>,
    localMessage: MutableState<String?>
) {
    runCatching {
        if (authMode.value == "email") {
            // Registration is tested before reset, so it wins when both flags are true.
            if (isEmailRegisterMode) {
                // The email is trimmed and lowercased, and a blank nickname is sent as null.
                store.registerWithEmailPassword(
                    email.value.trim().lowercase(),
                    emailCode.value.trim(),
                    password.value,
                    emailNickname.value.trim().ifBlank { null }
                )
            } else if (isEmailResetMode) {
                store.resetEmailPassword(
                    email.value.trim().lowercase(),
                    emailCode.value.trim(),
                    password.value
                )
            } else {
                store.loginWithEmailPassword(
                    email.value.trim().lowercase(),
                    password.value
                )
            }
        } else {
            // Keeps digits only, then the first 11: "+86 138-0000-0000" becomes "86138000000".
            store.loginWithOtp(phone.value.filter { it.isDigit() }.take(11), code.value.trim())
        }
    }.onSuccess {
        localMessage.value = store.consumeMessage()
    }.onFailure {
        // A failure without a message falls back to fixed text.
        localMessage.value = it.message ?: "登录失败"
    }
}
