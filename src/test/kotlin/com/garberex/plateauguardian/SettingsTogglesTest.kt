package com.garberex.plateauguardian

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.garberex.plateauguardian.ui.screens.NativeSettingsState
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each settings page saves a toggle's key, and a failed save keeps the confirmed value. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class SettingsTogglesTest : NativeAppTest() {
    /**
     * Switch [saved] ([key], off by default) is on at the server, so its showing on marks the page loaded; turned
     * off, the server reads it off. Then, with the session ended elsewhere, switch [failing] (on) stays on.
     */
    private fun toggles(row: String, page: String, key: String, saved: Int, failing: Int, read: (NativeSettingsState) -> Boolean) {
        runBlocking { store().updateSettings(mapOf(key to true)) }
        openFromProfile(row, page)
        val switch = { i: Int -> rule.onAllNodes(isToggleable())[i] }
        rule.waitUntil(5_000) { runCatching { switch(saved).assertIsOn() }.isSuccess }
        switch(saved).performClick()
        rule.waitUntil(5_000) { rule.waitForIdle(); !read(runBlocking { store().refreshSettings() }) }
        rule.waitUntil(5_000) { runCatching { switch(saved).assertIsOff() }.isSuccess }
        runBlocking { store().logout() }
        switch(failing).assertIsOn().performClick()
        waitFor("登录已失效，请重新登录")
        switch(failing).assertIsOn()
    }

    // 严重缺氧警报 (fixed), 引擎状态通知, 气象突变预警, 健康日报 / 周报, 活动与小贴士
    @SignedIn
    @Test
    fun notificationToggle() = toggles("通知提醒", "通知管理", "notification_marketing", saved = 4, failing = 2) { it.notificationMarketing }

    // 位置权限, 健康指标读取, 云端同步, 匿名分析
    @SignedIn
    @Test
    fun privacyToggle() = toggles("隐私设置", "数据隐私", "privacy_analytics", saved = 3, failing = 0) { it.privacyAnalytics }
}
