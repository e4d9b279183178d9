package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.Person
import androidx.compose.runtime.MutableState
import com.garberex.plateauguardian.ui.navigation.GuardDestination

// Privacy center list item: personalised recommendation toggle backed by the screen's state.
private fun LazyListScope.privacyRecommendationItem(recommendation: MutableState<Boolean>) {
    // The toggle reads and writes the caller's MutableState directly, so the value is held outside
    // this item and scrolling it out of view does not reset it.
    item {
        NativeSectionCard("个性化内容推荐") {
            NativeToggleRow(
                title = "个性化内容推荐",
                subtitle = "开启后，将为你推荐个性化内容",
                checked = recommendation.value,
                onCheckedChange = { recommendation.value = it },
            )
        }
    }
}

/**
 * Health records card. Every row only calls onNavigate, and the whole card is one lazy item, so it
 * is laid out and recycled as a unit.
 */
private fun LazyListScope.healthRecordsItem(onNavigate: (GuardDestination) -> Unit) {
    item {
        NativeSectionCard("健康档案管理") {
            NativeListRow(
                title = "家庭成员管理",
                subtitle = "进入家庭成员与通知链路管理",
                value = "进入",
                icon = Icons.Outlined.FamilyRestroom,
                onClick = { onNavigate(GuardDestination.MyFamily) },
            )
            // Dividers go only between rows. A row added at the end needs a divider before it, not
            // after.
            NativeRowDivider()
            NativeListRow(
                title = "健康数据设备",
                subtitle = "进入已连接设备与引擎状态页",
                value = "进入",
                icon = Icons.Outlined.HealthAndSafety,
                onClick = { onNavigate(GuardDestination.Engine) },
            )
            NativeRowDivider()
            NativeListRow(
                title = "档案解绑设置",
                subtitle = "账号绑定与身份主锚点说明",
                value = "进入",
                icon = Icons.Outlined.Person,
                onClick = { onNavigate(GuardDestination.MyAccount) },
            )
        }
    }
}

/**
 * Agreements and support card. Navigation is left to the caller's onNavigate, so this list keeps
 * no back-stack logic of its own.
 */
private fun LazyListScope.policiesItem(onNavigate: (GuardDestination) -> Unit) {
    item {
        NativeSectionCard("协议与服务") {
            NativeListRow(
                title = "隐私保护政策",
                subtitle = "阅读当前隐私政策",
                value = "进入",
                icon = Icons.Outlined.Description,
                onClick = { onNavigate(GuardDestination.MyAgreements) },
            )
            NativeRowDivider()
            NativeListRow(
                title = "隐私政策更新公告",
                subtitle = "阅读最近一次更新说明",
                value = "进入",
                icon = Icons.Outlined.Description,
                onClick = { onNavigate(GuardDestination.MyAgreements) },
            )
            NativeRowDivider()
            NativeListRow(
                title = "我的客服",
                subtitle = "咨询账号、设备和隐私问题",
                value = "进入",
                icon = Icons.Outlined.ChatBubbleOutline,
                onClick = { onNavigate(GuardDestination.MyService) },
            )
        }
    }
}
