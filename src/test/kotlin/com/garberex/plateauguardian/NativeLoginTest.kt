/*
 * Tests the login screen's phone and email flows against the test server. Each test starts on the
 * login page, left there by the @Before step. Phone tests check number validation, the prefilled
 * development code and the resend countdown. Email tests read codes from server.issuedCode, keyed
 * by purpose and address, to register, to reset a password, and to check form validation. A
 * successful sign-in is recognized by the dashboard's summary title.
 */
package com.garberex.plateauguardian

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Phone and email sign-in on the login screen. */
@RunWith(RobolectricTestRunner::class)
class NativeLoginTest : NativeAppTest() {
    private val email = "lan@example.com"

    /**
     * Runs inside the rule chain, after the server has started and the activity has launched.
     */
    @Before
    fun toLogin() {
        skipSplash()
        waitFor("你好，我是小稞")
    }

    private fun emailMode(mode: String) {
        click("邮箱密码")
        // An empty mode keeps the email tab's default sub-mode.
        if (mode.isNotEmpty()) rule.onAllNodes(hasText(mode))[0].performClick()
        type("邮箱", email)
    }

    private fun sendEmailCode(key: String): String {
        click("发送验证码")
        // The countdown appearing means the send request has completed, so the server has already
        // issued the code read next.
        waitFor("重新发送 60s")
        return server.issuedCode("$key:$email")
    }

    private fun assertDashboard() = waitFor("实时健康摘要")

    @Test
    fun phoneCodeCountdownPrefillAndLogin() {
        // Ten digits, one short of a valid number, which triggers the validation message.
        type("手机号", "1380013800")
        click("获取验证码")
        waitFor("请输入有效的 11 位手机号")
        type("手机号", PHONE)
        click("获取验证码")
        waitFor("重新获取 60s")
        // After the request, the code field holds the server's development code.
        rule.onNode(hasSetTextAction() and hasText("验证码")).assert(hasText("8888"))
        // The app's coroutines follow the main looper clock, so advancing it by one second ticks
        // the countdown from 60 to 59.
        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS)
        waitFor("重新获取 59s")
        click("立即登录/注册")
        assertDashboard()
    }

    @Test
    fun wrongPhoneCodeShowsTheServersMessage() {
        type("手机号", PHONE)
        type("验证码", "1234")
        click("获取验证码")
        // Substring match, because the seconds shown depend on timing.
        waitFor("重新获取", substring = true)
        click("立即登录/注册")
        waitFor("验证码错误或已过期")
    }

    @Test
    fun emailRegisterWithTheCodeFromTheServer() {
        emailMode("邮箱注册")
        type("邮箱验证码", sendEmailCode("register"))
        type("密码", "secret123")
        // The password is masked on screen.
        rule.onNode(hasSetTextAction() and hasText("密码")).assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
        click("邮箱注册并进入")
        assertDashboard()
    }

    @Test
    fun emailLoginAndPasswordReset() {
        // Registers the account through the store, then logs out, so the reset flow starts from an
        // existing, signed-out account.
        runBlocking { store().run { sendEmailOtp(email, false); registerWithEmailPassword(email, server.issuedCode("register:$email"), "secret123", null); logout() } }
        emailMode("找回密码")
        type("重置验证码", sendEmailCode("reset"))
        type("密码", "newsecret1")
        click("重置密码并登录")
        assertDashboard()
        runBlocking { store().logout() }
    }

    @Test
    fun emailValidationMessages() {
        emailMode("邮箱注册")
        // An address without "@" fails the email check before any request is sent.
        type("邮箱", "lan.example.com")
        click("发送验证码")
        waitFor("请输入有效邮箱")
        type("邮箱", email)
        type("密码", "secret123")
        // No code, or not agreed: the submit button stays off.
        waitFor("邮箱注册并进入").assertIsNotEnabled()
        type("邮箱验证码", "12345678")
        // With the code filled in, this click turns the agreement off, so the button stays
        // disabled; the next click turns it back on.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        waitFor("邮箱注册并进入").assertIsNotEnabled()
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // Eight characters, but only three are not spaces, and the length message shows, so spaces
        // do not count toward the minimum.
        type("密码", "abc     ")
        click("邮箱注册并进入")
        waitFor("密码至少需要 8 位")
    }
}
