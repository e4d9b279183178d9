package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// List items of the privacy settings screen: core permissions, extension services and the status line.
private fun LazyListScope.privacySettingsCoreItem(
    scope: CoroutineScope,
    sessionStore: GuardSessionStore,
    settings: MutableState<NativeSettingsState>,
    statusMessage: MutableState<String?>,
) {
    item {
        NativeSectionCard("核心权限") {
            // Keyed only on scope and sessionStore. The lambda reads settings through the state
            // holder on each call, so it acts on the current value, not on a snapshot taken when
            // it was remembered.
            val updateLocation = remember<(Boolean) -> Unit>(scope, sessionStore) {
                val key = "privacy_location";
                {enabled:Boolean->
                setPrivacySettings(settings, privacySettingsOf(settings).copy(privacyLocation = enabled))
                // Local state changes before the store call, so the switch flips at once. The key
                // names the setting being persisted.
                updatePrivacySetting(scope, sessionStore, settings, statusMessage, key, enabled)
            }}
            NativeToggleRow("位置权限", "用于海拔判断、路线风险评估和紧急定位", privacySettingsOf(settings).privacyLocation, onCheckedChange = updateLocation)
            NativeRowDivider()
            val updateHealth = remember<(Boolean) -> Unit>(scope, sessionStore) {
                val key = "privacy_health";
                {enabled:Boolean->
                setPrivacySettings(settings, privacySettingsOf(settings).copy(privacyHealth = enabled))
                updatePrivacySetting(scope, sessionStore, settings, statusMessage, key, enabled)
            }}
            NativeToggleRow("健康指标读取", "读取血氧、心率、呼吸等数据用于风险分析", privacySettingsOf(settings).privacyHealth, onCheckedChange = updateHealth)
        }
    }
}

private fun LazyListScope.privacySettingsExtensionItem(
    scope: CoroutineScope,
    sessionStore: GuardSessionStore,
    settings: MutableState<NativeSettingsState>,
    statusMessage: MutableState<String?>,
) {
    item {
        NativeSectionCard("扩展服务") {
            // Each toggle copies the current settings and changes one flag, leaving the other
            // privacy flags as they are.
            val updateCloud = remember<(Boolean) -> Unit>(scope, sessionStore) {
                val key = "privacy_cloud";
                {enabled:Boolean->
                setPrivacySettings(settings, privacySettingsOf(settings).copy(privacyCloud = enabled))
                updatePrivacySetting(scope, sessionStore, settings, statusMessage, key, enabled)
            }}
            NativeToggleRow("云端同步", "在多设备间同步资料、消息和健康记录", privacySettingsOf(settings).privacyCloud, onCheckedChange = updateCloud)
            NativeRowDivider()
            val updateAnalytics = remember<(Boolean) -> Unit>(scope, sessionStore) {
                val key = "privacy_analytics";
                {enabled:Boolean->
                setPrivacySettings(settings, privacySettingsOf(settings).copy(privacyAnalytics = enabled))
                updatePrivacySetting(scope, sessionStore, settings, statusMessage, key, enabled)
            }}
            NativeToggleRow("匿名分析", "上传匿名使用行为，帮助改进产品体验", privacySettingsOf(settings).privacyAnalytics, onCheckedChange = updateAnalytics)
        }
    }
}

/**
 * Add this item only while a status message is present. A null message throws at the non-null
 * assertion.
 */
private fun LazyListScope.privacySettingsStatusItem(statusMessage: MutableState<String?>) {
    item {
        Text(
            text = statusMessageOf(statusMessage)!!,
            color = Color(0xFFD94A4A),
            fontSize = 12.sp,
        )
    }
}
