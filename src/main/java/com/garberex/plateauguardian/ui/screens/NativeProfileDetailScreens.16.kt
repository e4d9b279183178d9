package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.EmergencyNotificationToggles(
    scope: CoroutineScope,
    sessionStore: GuardSessionStore,
    settings: MutableState<NativeSettingsState>,
    statusMessage: MutableState<String>,
) {
    // Always on and disabled; toggling it has no effect.
    NativeToggleRow("严重缺氧警报", "生命体征异常时强制提醒，不可关闭", checked = true, enabled = false, onCheckedChange = {})
    NativeRowDivider()
    NativeToggleRow("引擎状态通知", "供氧调节、设备连接、电量变化提醒", checked = currentSettings(settings).notificationEngine) {
        // Reads the settings at click time, so the copy starts from the latest state rather than a
        // value captured when the row was composed.
        setSettings(settings, currentSettings(settings).copy(notificationEngine = it))
        // The key must name the same field as the copy above. Local state is set first, so the
        // switch flips before updateSetting runs.
        updateSetting(scope, sessionStore, settings, statusMessage, "notification_engine", it)
    }
}

@Composable
private fun LazyItemScope.DailyServiceSection(
    scope: CoroutineScope,
    sessionStore: GuardSessionStore,
    settings: MutableState<NativeSettingsState>,
    statusMessage: MutableState<String>,
) {
    NativeSectionCard("日常服务") {
        NativeToggleRow("气象突变预警", "温度骤降、强风与紫外线变化提醒", checked = currentSettings(settings).notificationWeather) {
            // Same order as the engine toggle: local copy first, then updateSetting with the
            // matching key.
            setSettings(settings, currentSettings(settings).copy(notificationWeather = it))
            updateSetting(scope, sessionStore, settings, statusMessage, "notification_weather", it)
        }
        NativeRowDivider()
        NativeToggleRow("健康日报 / 周报", "推送睡眠、血氧、心率与风险变化总结", checked = currentSettings(settings).notificationReport) {
            setSettings(settings, currentSettings(settings).copy(notificationReport = it))
            updateSetting(scope, sessionStore, settings, statusMessage, "notification_report", it)
        }
        NativeRowDivider()
        NativeToggleRow("活动与小贴士", "旅行建议、活动公告、服务更新", checked = currentSettings(settings).notificationMarketing) {
            setSettings(settings, currentSettings(settings).copy(notificationMarketing = it))
            updateSetting(scope, sessionStore, settings, statusMessage, "notification_marketing", it)
        }
    }
}

@Composable
private fun LazyItemScope.StatusMessageItem(statusMessage: MutableState<String>) {
    // The !! throws if currentStatusMessage returns null, so show this item only when a message is
    // present.
    Text(currentStatusMessage(statusMessage)!!, color = Color(0xFFD94A4A), fontSize = 12.sp)
}
