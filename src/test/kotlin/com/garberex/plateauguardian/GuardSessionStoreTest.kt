/*
 * Runs GuardSessionStore against a local GuardServer that serves readings from a CSV file. setUp
 * installs the fake keystore before any store exists, starts the server and points stores at it
 * through a system property. As a result, every store made in a test talks to the same server and
 * shares persisted state. Tests make a second store with newStore to check what was written, and
 * failure turns a thrown error into its message so it can be compared.
 */
package com.garberex.plateauguardian

import androidx.test.core.app.ApplicationProvider
import com.garberex.plateauguardian.ui.screens.GuardSessionStore
import com.garberex.plateauguardian.ui.screens.NativeChatContextMessage
import com.garberex.plateauguardian.ui.screens.NativeChatSignals
import com.garberex.plateauguardian.ui.screens.NativeSettingsState
import guardserver.GuardServer
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GuardSessionStore against the stubs/guard-server stand-in (dev code 8888), one test per store job. */
@RunWith(RobolectricTestRunner::class)
class GuardSessionStoreTest {
    private val phone = "13800138000"
    private val email = "demo@example.com"
    private lateinit var server: GuardServer
    private lateinit var store: GuardSessionStore

    @Before
    fun setUp() {
        // The keystore is installed before any store is created, since stores read and write
        // encrypted preferences.
        FakeAndroidKeyStore.install()
        server = GuardServer(0, "8888", Paths.get("stubs/guard-server/readings.csv")).start()
        // The property is set before newStore, so the store built here, and any store built later,
        // targets this server.
        System.setProperty("plateauguardian.apiBase", server.baseUrl())
        store = newStore()
    }

    @After
    fun tearDown() {
        // Pending main-looper work runs while the server is still up. The property is then
        // cleared, so no later test inherits this server's address.
        NativeAppTest.flushMainLooper()
        server.stop()
        System.clearProperty("plateauguardian.apiBase")
    }

    private fun newStore() = GuardSessionStore(ApplicationProvider.getApplicationContext())

    /**
     * Yields the thrown message, or null when the block completes normally.
     */
    private fun failure(block: suspend () -> Any?): String? =
        runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    private suspend fun phoneLogin() {
        store.sendOtp(phone)
        store.loginWithOtp(phone, "8888")
    }

    private suspend fun register(password: String = "secret1") {
        store.sendEmailOtp(" Demo@Example.com ", resetPassword = false)
        // The OTP was sent to a padded, mixed-case address, yet the code is looked up under the
        // trimmed lowercase one, so the test expects the store to normalize emails. The nickname
        // is likewise expected trimmed.
        store.registerWithEmailPassword(email, server.issuedCode("register:$email"), password, " 阿岚 ")
    }

    @Test
    fun bootstrapThenPhoneOtpLogin() = runBlocking {
        store.bootstrap()
        assertTrue(store.authResolved)
        assertFalse(store.authStatus.authenticated)
        assertFalse(store.isLoggedIn())
        store.sendOtp(phone)
        // A wrong code fails without spending the issued one, and the correct code still logs in
        // on the next line.
        assertEquals("验证码错误或已过期", failure { store.loginWithOtp(phone, "1234") })
        store.loginWithOtp(phone, "8888")
        assertTrue(store.isLoggedIn())
        // Phone masking keeps the first three digits and the last four.
        assertEquals("138****8000", store.authStatus.phoneMasked)
        assertEquals("online", store.authStatus.mode)
        // The token is kept in the encrypted preferences for the next start.
        assertEquals(store.authToken, newStore().authToken)
    }

    @Test
    fun emailRegisterLoginAndPasswordReset() = runBlocking {
        register()
        assertEquals("email", store.authStatus.identityAnchor)
        // Email masking keeps the first letter of the local part and the whole domain.
        assertEquals("d***@example.com", store.authStatus.emailMasked)
        assertEquals("阿岚", store.refreshProfile().nickname)
        store.logout()
        // Login accepts the address in a different letter case.
        store.loginWithEmailPassword("DEMO@example.com", "secret1")
        assertTrue(store.isLoggedIn())
        store.sendEmailOtp(email, resetPassword = true)
        store.resetEmailPassword(email, server.issuedCode("reset:$email"), "secret2")
        store.logout()
        assertTrue(store.loginWithEmailPassword(email, "secret2"))
    }

    @Test
    fun emailAuthErrorMessages() = runBlocking {
        assertEquals("该邮箱尚未注册", failure { store.loginWithEmailPassword("nobody@example.com", "secret1") })
        register()
        assertEquals("该邮箱已注册，请直接登录", failure { store.sendEmailOtp(email, resetPassword = false) })
        assertEquals("邮箱或密码错误", failure { store.loginWithEmailPassword(email, "wrong1") })
        assertEquals("验证码错误或已过期", failure { store.resetEmailPassword(email, "00000000", "secret2") })
        server.stop()
        // With the server stopped, the connection failure is reported as a network message.
        assertEquals("邮箱登录暂时无法连接服务器，请检查网络后重试", failure { store.loginWithEmailPassword(email, "secret1") })
    }

    @Test
    fun profileAndSettingsReadAndUpdate() = runBlocking {
        phoneLogin()
        assertEquals(phone, store.refreshProfile().phone)
        assertEquals(NativeSettingsState(), store.refreshSettings())
        val updated = store.updateSettings(mapOf("notification_marketing" to true, "permission_share_location_for_rescue" to false))
        assertEquals(NativeSettingsState(notificationMarketing = true, permissionShareLocationForRescue = false), updated)
        // A fresh store reads back the updated values, so the change outlives this instance.
        assertEquals(updated, newStore().refreshSettings())
    }

    @Test
    fun dashboardOverviewFromStoredReadings() = runBlocking {
        phoneLogin()
        val overview = store.refreshDashboardOverview()
        // These figures and the six samples all come from readings.csv.
        assertEquals(listOf(91, 98, 35, 4520), overview.health.run { listOf(spo2, heartRate, hrv, altitude) })
        assertEquals(6, overview.health.sampleCount)
        assertEquals(6, overview.health.trend.size)
        assertEquals("中风险", overview.health.riskLevel)
        assertEquals("待连接", overview.device.statusText)
        assertEquals(listOf("警告"), overview.events.items.map { it.level })
        assertEquals(overview, store.dashboardOverview)
    }

    @Test
    fun healthTrendsForThePeriod() = runBlocking {
        phoneLogin()
        val week = store.fetchHealthTrends(metric = "spo2", period = "week")
        assertEquals(9, week.count)
        assertEquals(98.0, week.points.first().value, 0.0)
        assertEquals(listOf(91.0, 88.0, 98.0), week.summary!!.run { listOf(latest, min, max) })
        // With no period given, heart-rate trends return six points, against nine for the week of
        // SpO2.
        assertEquals(6, store.fetchHealthTrends(metric = "heart_rate").points.size)
    }

    @Test
    fun chatReplyBlankMessageAndServerDown() = runBlocking {
        phoneLogin()
        val reply = store.chat("能继续爬升吗", listOf(NativeChatContextMessage("user", "你好")), NativeChatSignals(altitude = 4500, spo2 = 88))
        assertTrue(reply, reply.contains("能继续爬升吗") && reply.contains("血氧 88%") && reply.contains("4500 米"))
        assertEquals("消息不能为空", failure { store.chat("  ") })
        server.stop()
        // When the server is down, chat returns a reply with this prefix instead of throwing,
        // unlike the blank-message case above.
        assertTrue(store.chat("在吗").startsWith("当前无法连接服务端会话："))
    }

    @Test
    fun logoutEndsTheTokenAndA401ClearsAStaleOne() = runBlocking {
        phoneLogin()
        // This store is created before logout, so it loaded the same token from preferences.
        val other = newStore()
        store.logout()
        assertFalse(store.isLoggedIn())
        assertFalse(store.authStatus.authenticated)
        assertEquals("已退出当前会话", store.consumeMessage())
        assertTrue(other.isLoggedIn())
        // other still holds the token that logout ended. The server's 401 turns into a re-login
        // message and clears that token.
        assertEquals("登录已失效，请重新登录", failure { other.refreshProfile() })
        assertNull(other.authToken)
    }

    @Test
    fun accountDeletionWipesLocalState() = runBlocking {
        assertEquals("需要先登录", failure { store.requestAccountDeletion() })
        register()
        store.requestAccountDeletion()
        assertFalse(store.isLoggedIn())
        assertNull(store.preferredApiBase)
        // A fresh store shows that the deletion also cleared the persisted token and API base.
        newStore().run { assertNull(authToken); assertNull(preferredApiBase) }
        // After deletion, the server no longer knows the email.
        assertEquals("该邮箱尚未注册", failure { store.loginWithEmailPassword(email, "secret1") })
    }
}
