package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garberex.plateauguardian.ui.NativePageFrame
import kotlinx.coroutines.launch

@Composable
fun NativePrivacySettingsScreen(sessionStore: GuardSessionStore, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded from the store's cached state so the switches show values on the first frame, before
    // the refresh below completes.
    var settings by remember { mutableStateOf(sessionStore.settingsState) }
    var statusMessage by remember { mutableStateOf<String?>(null) }

    // The switch does not flip locally; it only moves once the store returns new settings. On
    // failure it keeps its old position and the error text is shown instead.
    fun updateSetting(key: String, value: Boolean) {
        // Each toggle runs in its own coroutine, so with several in flight the last one to finish
        // decides what is shown.
        scope.launch {
            runCatching { sessionStore.updateSettings(mapOf(key to value)) }
                .onSuccess {
                    settings = it
                    // Clears any earlier load or sync error once a write succeeds.
                    statusMessage = null
                }
                .onFailure { statusMessage = it.message ?: "同步失败" }
        }
    }

    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        runCatching { sessionStore.refreshSettings() }
            .onSuccess { settings = it }
            .onFailure { statusMessage = it.message ?: "加载设置失败" }
    }

    NativePageFrame(
        title = "数据隐私",
        subtitle = "对照旧版 PrivacySettings 的权限开关结构迁到原生。",
        onBack = onBack,
    ) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().verticalSpacing), modifier = Modifier.fillMaxWidth()) {
            // Static header item; captures no state
            item {
                Text(text = "按需开启或关闭各项权限。", style = MaterialTheme.typography.bodyMedium)
            }

            item {
                Card(elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().innerSpacing),
                        modifier = Modifier.padding(nativeAdaptiveSpec().cardPadding),
                    ) {
                        Text(text = "公共权限", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        SettingSwitchRow("位置信息", "用于提交事件与附近热点", settings.locationEnabled) { updateSetting("location_enabled", it) }
                        SettingSwitchRow("麦克风", "用于语音录制", settings.microphoneEnabled) { updateSetting("microphone_enabled", it) }
                        SettingSwitchRow("推送通知", "接收事件状态通知", settings.notificationEnabled) { updateSetting("notification_enabled", it) }
                    }
                }
            }

            item {
                Card(elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().innerSpacing),
                        modifier = Modifier.padding(nativeAdaptiveSpec().cardPadding),
                    ) {
                        Text(text = "隐私保护", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        SettingSwitchRow("照片访问", "提交事件时选择图片", settings.photoEnabled) { updateSetting("photo_enabled", it) }
                        SettingSwitchRow("文件访问", "导出或读取本地文件", settings.fileEnabled) { updateSetting("file_enabled", it) }
                    }
                }
            }

            // orEmpty is needed because a delegated var cannot be smart-cast after the null check.
            if (statusMessage != null) {
                item { NativeMessageCard(statusMessage.orEmpty(), MaterialTheme.colorScheme.primary) }
            }
        }
    }
}
