/*
 * Checks the dashboard after a phone sign-in against the server's readings. It covers the status
 * and vitals figures, each quick-entry chip opening its page and Back returning, a chat reply
 * quoting the current SpO2, and the fallbacks shown when the server is stopped before the
 * dashboard loads.
 */
package com.garberex.plateauguardian

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dashboard against the stand-in's readings for the signed-in phone. */
@RunWith(RobolectricTestRunner::class)
class NativeDashboardTest : NativeAppTest() {
    private val advice = "血氧略低，放慢节奏、减少剧烈活动并持续观察。"

    /**
     * Scrolls down to the report entry first so the chat field below it is composed. The field is
     * then found by its placeholder text.
     */
    private fun send(text: String) {
        scrollTo("进入报告分析入口")
        type("问小稞，如设备断开、血氧异常、如何填写报告", text)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    @SignedIn
    @Test
    fun showsStatusProfileOverviewAndAdvice() {
        skipSplash()
        // Each text is scrolled into view, since the figures sit at different depths of the page.
        listOf("等待连接", "用户，当前风险 中风险", "$advice\n主身份 phone · 138****8000", "状态 待连接 · 已登记设备 0",
            "91%", "98 bpm", "35", "4520m", "血氧 91%", "心率 98", "HRV 35", "海拔 4520m", advice).forEach { scrollTo(it) }
    }

    @SignedIn
    @Test
    fun quickEntriesOpenTheirPages() {
        skipSplash()
        mapOf(
            "设备中心" to "对应 Web 端 EngineStatus 与设备接入流程，原生页面结构已经展开。",
            "症状评估" to "对应 HomeConnected 中的高反评估流程。",
            "安全建议" to "对应安全建议与知识库兜底逻辑。",
            "报告分析" to "对应 ReportAnalysis 的拍照、图片、PDF 上传入口。",
            "个人中心" to "以当前 web 为基准，原生宿主页同步展示身份、设备、血氧概览和守护事件。",
            "未连接态" to "对应 HomeDisconnected 的未登录/未连接入口页。",
            "紧急求助" to "对应 EmergencyAlert 与紧急处置说明。",
        ).forEach { (chip, page) ->
            scrollTo("快捷入口")
            scrollTo(chip)
            // Several chip titles are also bottom-bar tabs, which are selectable, so the clickable
            // non-selectable node is the chip.
            rule.onAllNodes(hasText(chip) and hasClickAction() and !isSelectable())[0].performClick()
            waitFor(page)
            // Back returns to the dashboard so the next chip can be found from the quick-entry
            // header.
            pressBack()
        }
    }

    @SignedIn
    @Test
    fun chatShowsTheAgentsReply() {
        skipSplash()
        // Waiting for the vitals means the reply can quote the current SpO2 of 91%.
        waitFor("血氧 91%")
        send("能继续爬升吗")
        scrollTo("关于「能继续爬升吗」：当前血氧 91%", substring = true)
    }

    @SignedIn
    @Test
    fun serverDownShowsTheSyncHintAndTheChatFallback() {
        // The server stops before the dashboard opens, so its first sync fails, and so does the
        // chat request.
        stopServer()
        skipSplash()
        scrollTo("同步提示：", substring = true)
        send("在吗")
        scrollTo("当前无法连接服务端会话：", substring = true)
    }
}
