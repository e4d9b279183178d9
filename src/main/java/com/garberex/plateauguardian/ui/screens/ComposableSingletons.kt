/*
 * Holds fixed Compose content lambdas for the family, identity, account and privacy screens. Small
 * content lambdas with a ColumnScope receiver hold rows or body text, and item lambdas with a
 * LazyItemScope receiver wrap them in NativeSectionCard so they can serve as lazy list entries.
 * Each value is referenced only inside a lambda body, so it is read when that lambda runs, not
 * when the file is initialized.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Both rows share the same icon and differ only in their text and value labels, with one divider
 * between them.
 */
internal val familyRowsContent: @Composable ColumnScope.() -> Unit = {
    NativeListRow(
        title = "母亲",
        subtitle = "58 岁 · 已同步健康提醒",
        value = "已同步",
        icon = Icons.Outlined.FamilyRestroom,
    )
    NativeRowDivider()
    NativeListRow(
        title = "父亲",
        subtitle = "61 岁 · 未绑定设备",
        value = "待连接",
        icon = Icons.Outlined.FamilyRestroom,
    )
}

internal val currentMemberItem: @Composable LazyItemScope.() -> Unit = {
    NativeSectionCard(title = "当前成员", content = familyRowsContent)
}

/**
 * nativeAdaptiveSpec() is read on every composition, so the font size follows the spec while the
 * line height stays fixed at 20.sp.
 */
internal val identityModelBody: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "每个用户都以手机号为唯一主身份。微信、Google、Apple 等第三方账号仅作为该手机号账户的附属绑定入口，避免账号拆散成多套资料。",
        color = NativeTextSubtle,
        fontSize = nativeAdaptiveSpec().bodySize,
        lineHeight = 20.sp,
    )
}

internal val identityModelItem: @Composable LazyItemScope.() -> Unit = {
    NativeSectionCard(title = "统一身份模型", content = identityModelBody)
}

/**
 * The RowScope receiver matches the shape of a Material 3 button content slot, while the plain
 * lambdas below match slots without a receiver.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val deleteAccountText: @Composable () -> Unit = { Text("账号注销") }

internal val deleteConfirmText: @Composable () -> Unit = { Text("您确定要消除本机上的所有信息吗？") }

/**
 * Both accent colors use alpha FF, so each is fully opaque.
 */
internal val privacyHeroItem: @Composable LazyItemScope.() -> Unit = {
    NativeHeroSection(
        eyebrow = "隐私保护中",
        title = "隐私你做主",
        subtitle = "你的隐私数据安全保护，我们持续守护。",
        accentColors = listOf(Color(0xFFDAD9FF), Color(0xFF8E89FF)),
    )
}

internal val inputQuestionHint: @Composable () -> Unit = { Text("输入你的问题") }

/**
 * A LazyColumn sits inside the ColumnScope here, and its item spacing comes from the same adaptive
 * spec as the body text.
 */
internal val pageBodyContent: @Composable ColumnScope.() -> Unit = {
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().verticalSpacing),
    ) {
        item {
            NativeSectionCard(
                title = "联系人状态",
            ) {
                // Both rows pass the warning icon whatever their sync value, so only the value
                // text tells them apart.
                NativeListRow("张三", "137****2468", value = "已同步", icon = Icons.Outlined.WarningAmber)
                NativeRowDivider()
                NativeListRow("李四", "139****6666", value = "待同步", icon = Icons.Outlined.WarningAmber)
            }
        }
    }
}

internal val privacyBodyContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "隐私设置会实时影响数据采集和服务承接范围，当前页展示应用内可控的隐私开关。",
        color = NativeTextSubtle,
        fontSize = nativeAdaptiveSpec().bodySize,
        lineHeight = 20.sp,
    )
}

/**
 * This uses the same card-wrapping pattern as identityModelItem, with named arguments.
 */
internal val privacyNoticeItem: @Composable LazyItemScope.() -> Unit = {
    NativeSectionCard(
        title = "隐私说明",
        content = privacyBodyContent,
    )
}
