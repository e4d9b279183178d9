/*
 * Covers profile sub-pages for a signed-in phone on a tall screen. It checks the service chat's
 * echo and reply, the privacy centre's switch, the agreement picker, and the links from the
 * identity and family pages. The shared linksOpen helper opens each row, confirms the target by a
 * text it shows, goes back, and waits for the home page again. Several links lead to one
 * placeholder page, which is told apart by the title it shows.
 */
package com.garberex.plateauguardian

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** My service chat, privacy centre, agreements, identity and family pages, placeholders. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ProfilePagesTest : NativeAppTest() {
    private val placeholder = "页面正在适配中"

    /** Each link opens its page (a placeholder page shows the link's title), and back returns to [home]. */
    private fun linksOpen(home: String, links: List<Pair<String, String>>) = links.forEach { (row, shows) ->
        open(row, shows)
        // Every placeholder page shows the same text, so the row's title also confirms which link
        // was opened.
        if (shows == placeholder) waitFor(row)
        pressBack()
        waitFor(home)
    }

    @SignedIn
    @Test
    fun myServiceChatAndShortcuts() {
        openFromProfile("我的服务", "客服咨询")
        // A send with an empty field; the greeting already shown is all that should appear.
        click("发送")
        waitFor("这里是客服咨询", substring = true)
        // Padded with spaces; the next wait expects the message trimmed.
        rule.onNode(hasSetTextAction()).performTextInput("  怎么绑定微信？ ")
        click("发送")
        waitFor("怎么绑定微信？")
        waitFor("已收到。当前原生客服页", substring = true)
        // The blank send before added nothing: one question, one reply.
        assertEquals(1, rule.onAllNodes(hasText("已收到。", substring = true)).fetchSemanticsNodes().size)
        linksOpen("客服咨询", listOf("身份与账号", "安全中心", "隐私授权").map { it to placeholder })
    }

    @SignedIn
    @Test
    fun privacyCentreToggleAndLinks() {
        openFromProfile("隐私中心", "隐私保护中心")
        // The switch starts on and turns off when clicked.
        rule.onNode(isToggleable()).assertIsOn().performClick().assertIsOff()
        linksOpen(
            "隐私保护中心",
            listOf("手机权限管理" to "数据隐私", "消息管理" to "通知管理") +
                listOf("个人档案管理", "用户协议", "隐私协议", "个人信息收集清单", "用户权利说明", "举报中心").map { it to placeholder },
        )
    }

    @SignedIn
    @Test
    fun agreementsShowTheChosenText() {
        openFromProfile("协议与公示", "协议清单")
        waitFor("本应用提供高原健康守护", substring = true)
        click("个人信息收集清单")
        waitFor("可能采集的信息包括手机号", substring = true)
        // Choosing another agreement replaces the text shown, rather than adding to it.
        rule.onNode(hasText("本应用提供高原健康守护", substring = true)).assertDoesNotExist()
    }

    @SignedIn
    @Test
    fun identityAndFamilyPagesGoWhereTheyLink() {
        openFromProfile("实名认证", "我的身份")
        open("去账号管理", "账号管理")
        back()
        waitFor("我的身份")
        // The first Back returns from the account page to the identity page; this second one
        // returns to the profile centre, where the family row is.
        back()
        open("我的家庭", "成员卡片")
        linksOpen("成员卡片", listOf("新增家庭成员" to "表单字段", "紧急联系人" to "联系人状态"))
    }
}
