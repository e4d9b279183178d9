package com.garberex.plateauguardian

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From the splash through the bottom bar to the profile centre (a tall screen keeps its list composed). */
internal fun NativeAppTest.openProfile() {
    skipSplash()
    waitFor("首页")
    click("个人中心")
    waitFor("账户与身份")
}

/** Scrolls to and clicks [row], then waits for [shows] on the page it opens. */
internal fun NativeAppTest.open(row: String, shows: String) {
    click(row)
    waitFor(shows)
}

internal fun NativeAppTest.openFromProfile(row: String, shows: String) {
    openProfile()
    open(row, shows)
}

/** The page frame's back arrow. */
internal fun NativeAppTest.back() = rule.onNodeWithContentDescription("back").performClick()

/** The profile centre against the stand-in's readings of the signed-in phone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ProfileCentreTest : NativeAppTest() {
    @SignedIn
    @Test
    fun nameTagsTrendEventsAndEachGroupItemOpensItsPage() {
        openProfile()
        // Name falls back to the default nickname; the tags: badge, anchor, device, latest SpO2.
        listOf("用户", "138****8000", "手机号主身份", "设备未连接", "最近血氧 91%").forEach { waitFor(it) }
        // 6 readings in 24 h, one 5-minute bucket each: peak 96, low 88, newest 91 minus oldest 96.
        listOf("6 个 5 分钟片段", "较起点 -5", "96", "88", "血氧 88%，心率 112 次/分，超出安全范围", "当前风险等级：中风险。")
            .forEach { waitFor(it) }
        listOf(
            "编辑资料" to "档案摘要", "个人信息" to "我的档案", "实名认证" to "我的身份", "我的账号" to "账号管理",
            "我的家庭" to "成员卡片", "健康详情" to "指标切换", "睡眠洞察" to "昨夜睡眠", "紧急联系人" to "联系人状态",
            "隐私中心" to "隐私保护中心", "我的服务" to "客服咨询", "协议与公示" to "协议清单", "关于我们" to "应用信息",
            "通知提醒" to "通知管理", "隐私设置" to "数据隐私",
        ).forEach { (row, shows) ->
            open(row, shows)
            back()
            waitFor("账户与身份")
        }
        open("去连接设备", "实时概览")
    }

    @SignedIn
    @Test
    fun serverDownShowsTheSyncHintAndEmptyStates() {
        stopServer()
        openProfile()
        waitFor("同步提示：", substring = true)
        listOf("暂无生命体征同步", "暂无已同步趋势数据", "暂无最近守护事件").forEach { waitFor(it) }
    }
}
