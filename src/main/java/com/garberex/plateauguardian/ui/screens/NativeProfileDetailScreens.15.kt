package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Emergency
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garberex.plateauguardian.ui.NativePageFrame
import kotlinx.coroutines.launch

@Composable
fun NativeNotificationsScreen(
    sessionStore: GuardSessionStore,
    onBack: () -> Unit,
) {
    // This scope is tied to the composition, so leaving the screen cancels any update still in
    // flight.
    val scope = rememberCoroutineScope()
    // Start from the cached settings so the switches render right away, before the refresh below
    // completes.
    var settings by remember { mutableStateOf(sessionStore.getSettingsState()) }
    var statusMessage by remember { mutableStateOf<String?>(null) }

    // Refresh the cached settings from the store once on entry.
    LaunchedEffect(Unit) {
        runCatching { sessionStore.refreshSettings() }
            .onSuccess { settings = it }
            .onFailure { statusMessage = it.message ?: "加载设置失败" }
    }

    // Each row passes the same name as the settings field that drives its checked value.
    fun updateSetting(key: String, value: Boolean) {
        scope.launch {
            // Each toggle sends only its own key. The returned settings replace the whole state,
            // and concurrent updates apply in the order they finish, not the order they were
            // tapped.
            runCatching { sessionStore.updateSettings(mapOf(key to value)) }
                .onSuccess {
                    // The switch is driven by settings rather than local state, so after a failure
                    // it stays at the last confirmed value.
                    settings = it
                    // A successful sync clears any earlier error so a stale message does not stay
                    // on screen.
                    statusMessage = null
                }
                .onFailure { statusMessage = it.message ?: "同步失败" }
        }
    }

    NativePageFrame(title = "通知管理", subtitle = "对照旧版 NotificationSettings 的分组开关结构迁到原生。", onBack = onBack) {
        val spec = nativeAdaptiveSpec()
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spec.verticalSpacing),
        ) {
            item {
                NativeSectionCard("安全与预警") {
                    NativeToggleRow(
                        icon = Icons.Outlined.Notifications,
                        iconToneSelected = true,
                        title = "综合预警开关",
                        subtitle = "统一控制全局弹窗与预警通知",
                        checked = settings.pushEnabled,
                        onCheckedChange = { updateSetting("pushEnabled", it) },
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    NativeToggleRow(
                        icon = Icons.Outlined.LocationOn,
                        iconToneSelected = true,
                        title = "历史足迹比对",
                        subtitle = "当您经过之前去过且发现过事件的区域时提醒",
                        checked = settings.footprintAlertEnabled,
                        onCheckedChange = { updateSetting("footprintAlertEnabled", it) },
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    NativeToggleRow(
                        icon = Icons.Outlined.BarChart,
                        title = "周期性足迹报告",
                        subtitle = "每周/月自动生成安全摘要报告",
                        checked = settings.reportPushEnabled,
                        onCheckedChange = { updateSetting("reportPushEnabled", it) },
                    )
                }
            }
            item {
                NativeSectionCard("系统与互动", onClick = {}) {
                    NativeToggleRow(
                        icon = Icons.Outlined.Emergency,
                        title = "紧急边缘计算警告",
                        subtitle = "接收高优先级安全事件告警",
                        checked = settings.pushSafetyAlarm,
                        onCheckedChange = { updateSetting("pushSafetyAlarm", it) },
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    NativeToggleRow(
                        icon = Icons.Outlined.Map,
                        title = "实时侦测框叠加",
                        subtitle = "AR相机或屏幕画面叠加AI分析边界",
                        checked = settings.realtimeDetectionOverlay,
                        onCheckedChange = { updateSetting("realtimeDetectionOverlay", it) },
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    NativeToggleRow(
                        icon = Icons.Outlined.CameraAlt,
                        title = "状态背景读取",
                        subtitle = "状态与逻辑联动的托盘状态信息读取",
                        checked = settings.pushStateBg,
                        onCheckedChange = { updateSetting("pushStateBg", it) },
                    )
                }
            }
            // The card appears only while there is a message, and dismissing it removes the item.
            if (statusMessage != null) {
                item {
                    NativeMessageCard(message = statusMessage, onDismiss = { statusMessage = null })
                }
            }
        }
    }
}
