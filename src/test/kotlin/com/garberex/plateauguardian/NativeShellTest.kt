/*
 * Checks the app shell. When signed out, the splash moves on to login by itself once its timer
 * runs, with no bottom bar on either screen. When signed in, the start button leads to the
 * dashboard, and bottom-bar tabs replace one another, so one Back always returns to Dashboard.
 */
package com.garberex.plateauguardian

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Splash, and the bottom bar's tabs. */
@RunWith(RobolectricTestRunner::class)
class NativeShellTest : NativeAppTest() {
    private fun tab(title: String) = rule.onNode(hasText(title) and isSelectable())
    /**
     * The bottom-bar tabs are the only selectable nodes these screens show, so a count of zero
     * means no bar.
     */
    private fun assertNoBottomBar() = rule.onAllNodes(isSelectable()).assertCountEquals(0)

    @Test
    fun splashTimerLeadsToLoginWhenSignedOut() {
        waitFor("立即开始")
        assertNoBottomBar()
        // Advances the main clock by 1.1 s without any click, letting the splash timer fire.
        ShadowLooper.idleMainLooper(1_100, TimeUnit.MILLISECONDS)
        waitFor("你好，我是小稞")
        assertNoBottomBar()
    }

    @SignedIn
    @Test
    fun signedInStartGoesToDashboardAndTabsDoNotPileUp() {
        skipSplash()
        waitFor("实时健康摘要")
        tab("首页").assertIsSelected()
        tab("设备中心").performClick()
        waitFor("对应 Web 端 EngineStatus 与设备接入流程，原生页面结构已经展开。")
        tab("安全建议").performClick()
        waitFor("对应安全建议与知识库兜底逻辑。")
        tab("个人中心").performClick()
        tab("个人中心").assertIsSelected()
        // Tabs replace one another above Dashboard: one Back returns there, not to the last tab.
        pressBack()
        waitFor("实时健康摘要")
        tab("首页").assertIsSelected()
    }
}
