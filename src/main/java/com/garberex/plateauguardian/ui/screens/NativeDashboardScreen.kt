/*
 * Renders the home dashboard as one lazy column. It reads auth, profile and dashboard overview
 * values from a GuardSessionStore, and it hands the user to other screens only through the
 * callbacks passed in. On entering composition it asks the store to refresh those three pieces in
 * order; a failure becomes a status line rather than a crash. A local chat list starts with one
 * greeting, picks up the current risk advice, and grows as questions go through
 * nativeDashboardChatSend, with a local fallback reply when that call fails. One isSending flag
 * links the send button, the helper call and the progress text, and new sends are ignored while it
 * is true.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garberex.plateauguardian.ui.NativePageFrame
import kotlinx.coroutines.launch

/**
 * The callbacks are only ever handed to onClick parameters, either directly or through
 * DashboardAction, so the screen itself decides nothing about navigation. The
 * ExperimentalLayoutApi opt-in is needed for FlowRow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NativeDashboardScreen(
    sessionStore: GuardSessionStore,
    onOpenProfile: () -> Unit,
    onOpenEngine: () -> Unit,
    onOpenAssessment: () -> Unit,
    onOpenEmergency: () -> Unit,
    onOpenReport: () -> Unit,
    onOpenConsultation: () -> Unit,
    onOpenDisconnected: () -> Unit,
) {
    // This scope belongs to this composition, so a send still running when the screen leaves
    // composition is cancelled along with it.
    val coroutineScope = rememberCoroutineScope()
    // Holds the message of the last refresh failure. While it is null the status row in the
    // connection card is hidden, and nothing in this function sets it back to null.
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf("") }
    // The state is kept both as a State object and as a delegated var. The delegate is used for
    // local reads and writes, while the object itself is handed to nativeDashboardChatSend.
    val isSendingState = remember { mutableStateOf(false) }
    var isSending by isSendingState
    // The list is kept only through remember, so the conversation goes back to the single greeting
    // whenever this screen is composed anew.
    val chatMessages = remember {
        mutableStateListOf(
            NativeChatContextMessage(
                role = "assistant",
                content = "嗨，小稞在的。原生首页已经接入登录态和首页摘要，你可以继续问我设备、评估、报告或咨询相关问题。",
            ),
        )
    }

    // Keyed on Unit, so this runs once per entry into composition. All three refreshes sit in one
    // runCatching. If refreshAuthStatus throws, the profile and overview refreshes are skipped and
    // only the error text, or the default text when the message is null, is kept.
    LaunchedEffect(Unit) {
        runCatching {
            sessionStore.refreshAuthStatus()
            sessionStore.refreshProfile()
            sessionStore.refreshDashboardOverview()
        }.onFailure { error ->
            statusMessage = error.message ?: "首页数据加载失败"
        }
    }

    // Surface the current risk advice as an assistant message once.
    LaunchedEffect(sessionStore.dashboardOverview.health.riskAdvice) {
        // Trimming makes whitespace-only advice count as empty. Because the check compares trimmed
        // content, advice that goes from A to B and back to A re-runs the effect, finds A already
        // in the list and adds nothing.
        val advice = sessionStore.dashboardOverview.health.riskAdvice.trim()
        if (advice.isNotEmpty() && chatMessages.none { it.content == advice }) {
            // Index 0 makes the advice the oldest entry. Once the list grows past six, takeLast(6)
            // drops it from the bubbles.
            chatMessages.add(0, NativeChatContextMessage(role = "assistant", content = advice))
        }
    }

    val auth = sessionStore.authStatus
    val dashboard = sessionStore.dashboardOverview
    val profile = sessionStore.profileSnapshot
    val device = dashboard.device
    val health = dashboard.health
    // True when at least one of the four vitals is non-null. It chooses the hero subtitle, so
    // riskLevel is shown only once some vital exists.
    val hasHealthData = listOf(health.spo2, health.heartRate, health.hrv, health.altitude).any { it != null }

    // Holds only the vitals that are present. For example, spo2 = 92 and altitude = 3650 with the
    // other two null gives two tags, "血氧 92%" and "海拔 3650m".
    val summaryTags = buildList {
        health.spo2?.let { add("血氧 ${it}%") }
        health.heartRate?.let { add("心率 $it") }
        health.hrv?.let { add("HRV $it") }
        health.altitude?.let { add("海拔 ${it}m") }
    }

    // Rebuilt on every composition. The list order is the chip order in the quick-entry row, and
    // each two-color accent is passed unchanged to NativeActionChip.
    val quickActions = listOf(
        DashboardAction("设备中心", Icons.Outlined.Wifi, listOf(Color(0xFF84E2B2), Color(0xFF4CC68A)), onOpenEngine),
        DashboardAction("症状评估", Icons.Outlined.Assignment, listOf(Color(0xFF8FCBFF), Color(0xFF4DA4FF)), onOpenAssessment),
        DashboardAction("安全建议", Icons.Outlined.HeadsetMic, listOf(Color(0xFF9FD3FF), Color(0xFF78B6FF)), onOpenConsultation),
        DashboardAction("报告分析", Icons.Outlined.PhotoCamera, listOf(Color(0xFF8AD8FF), Color(0xFF3FB9FF)), onOpenReport),
        DashboardAction("个人中心", Icons.Outlined.Person, listOf(Color(0xFFE6C6FF), Color(0xFFBD8CFF)), onOpenProfile),
        DashboardAction("未连接态", Icons.Outlined.Home, listOf(Color(0xFFDADDE6), Color(0xFFB5BDCB)), onOpenDisconnected),
        DashboardAction("紧急求助", Icons.Outlined.Map, listOf(Color(0xFFFFD37D), Color(0xFFFFA650)), onOpenEmergency),
    )

    NativePageFrame(
        title = "高原守护",
        subtitle = "原生首页已按旧 HomeConnected 的信息层级重组，连接态、健康摘要、风险建议和对话入口都在这里集中呈现。",
    ) {
        // Spacing between the lazy items comes from the adaptive spec rather than a fixed dp
        // value.
        val adaptive = nativeAdaptiveSpec()
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(adaptive.verticalSpacing),
        ) {
            item {
                // Both subtitle variants fall back to a default name when the nickname is blank.
                // The detail text puts the risk advice on the first line and the identity line on
                // the second.
                NativeHeroSection(
                    title = if (device.connected) "设备已连接" else "等待连接",
                    subtitle = if (hasHealthData) {
                        "${profile.nickname.ifBlank { "用户" }}，当前风险 ${health.riskLevel}"
                    } else {
                        "${profile.nickname.ifBlank { "用户" }}，当前健康数据待同步"
                    },
                    detail = buildString {
                        append(health.riskAdvice)
                        append("\n")
                        append("主身份 ")
                        // identityAnchor is only checked for blank, while phoneMasked is only
                        // checked for null. So an empty but non-null masked phone prints as empty
                        // text instead of the unbound placeholder.
                        append(auth.identityAnchor.ifBlank { "phone" })
                        append(" · ")
                        append(auth.phoneMasked ?: "未绑定手机号")
                    },
                    accentColors = if (device.connected) {
                        listOf(Color(0xFFBFE5FF), Color(0xFFEAF6FF))
                    } else {
                        listOf(Color(0xFFE4EAF6), Color(0xFFF5F7FB))
                    },
                )
            }

            item {
                NativeSectionCard(
                    title = "连接与环境",
                    subtitle = "延续旧首页顶部状态区的结构，把设备、模式与海拔信息压缩成首屏摘要。",
                ) {
                    // Only the trailing label changes with connection; both states open the engine
                    // callback. leading is null when batteryLevel is null, so no battery text is
                    // passed.
                    NativeListRow(
                        title = device.name,
                        subtitle = "状态 ${device.statusText} · 已登记设备 ${device.totalDevices}",
                        value = if (device.connected) "去管理" else "连接",
                        leading = device.batteryLevel?.let { "电量 ${it}%" },
                        icon = Icons.Outlined.Wifi,
                        onClick = onOpenEngine,
                    )
                    NativeRowDivider()
                    // A blank mode is shown as offline. Tapping this row opens the profile, not a
                    // mode screen.
                    NativeListRow(
                        title = "守护模式 ${auth.mode.ifBlank { "offline" }}",
                        subtitle = "根据登录态和首页摘要动态同步，保留原生导航与会话切换逻辑。",
                        value = "详情",
                        icon = Icons.Outlined.Lock,
                        onClick = onOpenProfile,
                    )
                    // Only appears after the refresh effect has failed, and it stays for the rest
                    // of this composition.
                    if (statusMessage != null) {
                        NativeRowDivider()
                        Text("同步提示：$statusMessage", color = NativeRed, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                }
            }

            item {
                NativeSectionCard(
                    title = "实时健康摘要",
                ) {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // All four tiles always render and show "--" for a null value, whereas
                        // summaryTags skips missing ones. For example, heartRate = 88 shows "88
                        // bpm", and a null hrv shows "--".
                        NativeMetricTile(
                            title = "SpO2",
                            value = health.spo2?.let { "$it%" } ?: "--",
                        )
                        NativeMetricTile(
                            title = "心率",
                            value = health.heartRate?.let { "$it bpm" } ?: "--",
                        )
                        NativeMetricTile(
                            title = "HRV",
                            value = health.hrv?.toString() ?: "--",
                        )
                        NativeMetricTile(
                            title = "海拔",
                            value = health.altitude?.let { "${it}m" } ?: "--",
                        )
                    }
                    // summaryTags is empty exactly when hasHealthData is false, so this fallback
                    // text and the "pending sync" hero subtitle appear together.
                    if (summaryTags.isNotEmpty()) {
                        NativeTagFlow(tags = summaryTags)
                    } else {
                        Text(
                            "暂无有效体征数据，请先完成症状评估或连接设备后再查看。",
                            color = Color(0xFF6A7482),
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }

            item {
                NativeSectionCard(
                    title = "快捷入口",
                    subtitle = "对应旧版首页底部的行动条，保留高频业务跳转。",
                ) {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // One chip per action, in list order. The report chip and the secondary
                        // button further down both call onOpenReport.
                        quickActions.forEach { action ->
                            NativeActionChip(
                                label = action.label,
                                icon = action.icon,
                                accent = action.accent,
                                onClick = action.onClick,
                            )
                        }
                    }
                }
            }

            item {
                NativeSectionCard(
                    title = "小稞对话",
                    subtitle = "保留首页聊天式承接。当前先接服务端 `/agent/chat`，失败时给出本地兜底提示。",
                ) {
                    // Only the last six messages render.
                    chatMessages.takeLast(6).forEach { message ->
                        NativeChatBubble(
                            role = message.role,
                            content = message.content,
                        )
                    }
                }
            }

            item {
                NativeSectionCard(
                    title = "直接咨询",
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The draft is stored untrimmed on every keystroke; trimming happens only
                        // when it is sent.
                        OutlinedTextField(
                            value = draft,
                            onValueChange = { draft = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("问小稞，如设备断开、血氧异常、如何填写报告") },
                            shape = RoundedCornerShape(24.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = Color(0xFFF7F8FA),
                                unfocusedContainerColor = Color(0xFFF7F8FA),
                            ),
                        )
                        // The guard, clearing the draft, setting isSending and appending the user
                        // message all run synchronously before launch. A second tap that arrives
                        // before the coroutine starts therefore already sees isSending true and is
                        // ignored.
                        IconButton(
                            onClick = {
                                val content = draft.trim()
                                if (content.isBlank() || isSending) return@IconButton
                                draft = ""
                                isSending = true
                                chatMessages += NativeChatContextMessage(role = "user", content = content)
                                coroutineScope.launch {
                                    runCatching {
                                        // The user message is added before this call, so the
                                        // sent history already includes the new question.
                                        // `health` is the value captured at the composition where
                                        // the button was clicked.
                                        nativeDashboardChatSend(sessionStore, content, chatMessages, health, isSendingState)
                                    }.onFailure {
                                        // Any failure gives the same local fallback. The
                                        // user's message stays in the list.
                                        chatMessages += NativeChatContextMessage(
                                            role = "assistant",
                                            content = "当前无法连接后端服务，建议先打开设备中心或咨询中心查看完整信息。",
                                        )
                                    }
                                    // runCatching absorbs the failure, so this line runs after
                                    // both the success and the fallback paths. It is what
                                    // re-enables sending after each attempt.
                                    isSending = false
                                }
                            },
                            modifier = Modifier
                                .height(52.dp)
                                .padding(top = 2.dp),
                        ) {
                            // The tint uses the same blank test as the click guard, so the icon
                            // looks active exactly when a tap would send, unless a send is in
                            // flight.
                            Icon(
                                Icons.Outlined.Send,
                                contentDescription = "发送",
                                tint = if (draft.isBlank()) Color(0xFFB8BCC6) else Color(0xFF1698FF),
                            )
                        }
                    }
                    NativeSecondaryButton(
                        text = "进入报告分析入口",
                        modifier = Modifier.height(48.dp),
                        onClick = onOpenReport,
                    )
                    // Shown for as long as isSending is true, which covers the gap from the tap
                    // until the coroutine finishes.
                    if (isSending) {
                        Text("小稞处理中...", color = Color(0xFF7C8692), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
