package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garberex.plateauguardian.ui.NativePageFrame
import com.garberex.plateauguardian.ui.navigation.GuardDestination

/**
 * Each entry pairs a fixed heading with fixed body text, so changing the wording means changing
 * this list.
 */
private val AGREEMENT_ITEMS: List<AgreementItem> =
    listOf(
        AgreementItem(
            title = "用户服务协议",
            content = "本应用提供高原健康守护、设备接入、智能问答与紧急辅助功能。使用前请确认你已理解相关风险提示，紧急情况仍应优先联系线下救援与医疗机构。",
        ),
        AgreementItem(
            title = "隐私保护政策",
            content = "我们以手机号作为账号主身份锚点，仅在提供账号安全、设备同步、问答服务和紧急辅助时处理必要信息。你可在隐私中心管理权限、通知和数据展示入口。",
        ),
        AgreementItem(
            title = "隐私政策更新公告",
            content = "近期更新重点包括：手机号作为统一身份锚点、第三方登录改为附属绑定关系、离线医疗知识库继续保留本地兜底能力。",
        ),
        AgreementItem(
            title = "个人信息收集清单",
            content = "可能采集的信息包括手机号、基础档案、设备健康数据、位置数据、紧急联系人和对话记录。采集范围随你的授权和功能使用范围变化。",
        ),
    )

@Composable
fun NativeProfileEditScreen(onBack: () -> Unit) {
    NativeSimplePage(
        title = "编辑资料",
        subtitle = "沿用旧版资料编辑页结构，当前先展示档案摘要与资料入口。",
        onBack = onBack,
        summaryTitle = "档案摘要",
        summaryBody = "昵称 高原探索者\n年龄 29\n体重 68kg\n肺活量 4200ml",
        footer = "当前页保留资料摘要与编辑入口说明。",
    )
}

@Composable
fun NativePersonalInfoScreen(onBack: () -> Unit) {
    NativeSimplePage(
        title = "个人信息",
        subtitle = "承接基础档案展示，与旧版 PersonalInfo 的字段层级保持一致。",
        onBack = onBack,
        summaryTitle = "我的档案",
        summaryBody = "姓名、性别、年龄、体重、肺活量等信息会在这里维护，并参与评估和报告解释。",
        footer = "当前页保留个人档案字段展示与资料说明。",
    )
}

@Composable
fun NativeMyIdentityScreen(
    onNavigate: (GuardDestination) -> Unit,
    onBack: () -> Unit,
) {
    NativeSimplePage(
        title = "我的身份",
        subtitle = "保留实名认证与身份确认语义，并直接连到账号绑定页。",
        onBack = onBack,
        summaryTitle = "实名认证",
        summaryBody = "提交身份证信息后增强账户安全与医疗服务合规能力。",
        actions = listOf(
            NativeListAction(
                title = "去账号管理",
                subtitle = "进入统一身份与绑定状态页",
                onClick = { onNavigate(GuardDestination.MyAccount) },
            ),
        ),
        footer = "当前页保留实名认证说明与账号管理入口。",
    )
}

@Composable
fun NativeMyFamilyScreen(
    onNavigate: (GuardDestination) -> Unit,
    onBack: () -> Unit,
) {
    NativePageFrame(
        title = "家庭成员",
        subtitle = "对应旧版 MyFamily 的成员卡、通知链和新增入口。",
        onBack = onBack,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().verticalSpacing),
        ) {
            item {
                NativeSectionCard(title = "成员卡片") {
                    // Both member cards are fixed literals, so nothing on this screen reads stored
                    // family data.
                    NativeMetricCard(
                        label = "张三",
                        value = "张三（配偶）",
                        detail = "微信通知已开启，可调整通知颗粒度和告警范围。",
                    )
                    NativeMetricCard(
                        label = "李四",
                        value = "李四（子女）",
                        detail = "告警通知已开启，当前接收关键事件推送。",
                    )
                }
            }
            item {
                NativeSectionCard("管理入口") {
                    // The screen only passes onNavigate through, so which destinations the
                    // management entries open is decided by manageEntryContent and the caller.
                    manageEntryContent(onNavigate)
                }
            }
        }
    }
}
