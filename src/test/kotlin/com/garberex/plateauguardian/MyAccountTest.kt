/*
 * Covers the account page for a phone that signed in before launch. Each test reaches the page
 * from the profile centre and waits for the binding overview. It then tries logout, a refresh
 * after the session has ended elsewhere, deletion behind its confirm dialog, and deletion with the
 * server stopped. Results are checked through the login greeting and the state of a fresh session
 * store.
 */
package com.garberex.plateauguardian

import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** My account's binding overview, refresh, logout and account deletion. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class MyAccountTest : NativeAppTest() {
    private val login = "你好，我是小稞"

    private fun openAccount() {
        openFromProfile("我的账号", "账号管理")
        // The masked phone number shows that the binding data loaded for the signed-in account.
        listOf("138****8000", "仅小程序可绑", "暂不支持绑定").forEach { waitFor(it) }
    }

    @SignedIn
    @Test
    fun bindingOverviewThenLogout() {
        openAccount()
        click("退出登录")
        waitFor(login)
        assertFalse(store().isLoggedIn())
    }

    @SignedIn
    @Test
    fun refreshShowsASessionEndedElsewhere() {
        openAccount()
        // Logs out through a separate store on the same preferences without the page knowing, so
        // the next refresh meets an ended session.
        runBlocking { store().logout() }
        click("刷新绑定状态")
        waitFor("登录已失效，请重新登录")
    }

    @SignedIn
    @Test
    fun deletionAfterTheConfirmDialogWipesLocalData() {
        openAccount()
        click("账号注销")
        click("取消")
        // Waits for the dialog to close, so the next click opens a new one rather than reaching
        // the old dialog's buttons.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("确认注销")).fetchSemanticsNodes().isEmpty() }
        click("账号注销")
        click("确认注销")
        waitFor(login)
        assertNull(store().authToken)
    }

    @SignedIn
    @Test
    fun failedDeletionKeepsTheSession() {
        openAccount()
        stopServer()
        click("账号注销")
        click("确认注销")
        // Deletion fails on connection, so the page stays put, and the token stays stored.
        waitFor("Connection refused", substring = true)
        waitFor("账号管理")
        assertTrue(store().isLoggedIn())
    }
}
