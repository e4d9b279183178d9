package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garberex.plateauguardian.ui.NativePageFrame
import com.garberex.plateauguardian.ui.navigation.GuardDestination

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun shortcutsCard(
    onNavigate: (GuardDestination) -> Unit,
    scope: ColumnScope,
) {
    // Each tile's weight(1f) splits a row's width equally among the tiles placed in that row.
    FlowRow(
        maxItemsInEachRow = nativeAdaptiveSpec().gridColumns,
        verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().verticalSpacing),
        horizontalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().horizontalSpacing),
    ) {
        NativeActionTile(
            title = "身份与账号",
            subtitle = "查看当前身份、邮箱和登录主体",
            badge = "对照旧版 HomeCard",
            modifier = Modifier.weight(1f),
            onClick = { onNavigate(GuardDestination.PROFILE_IDENTITY) },
        )
        NativeActionTile(
            title = "安全中心",
            subtitle = "登录设备、密码和访问保护",
            badge = "native detail",
            modifier = Modifier.weight(1f),
            onClick = { onNavigate(GuardDestination.PROFILE_SECURITY) },
        )
        NativeActionTile(
            title = "隐私授权",
            subtitle = "定位、相机、提醒和网络授权总览",
            badge = "旧版权限语义保留",
            modifier = Modifier.weight(1f),
            onClick = { onNavigate(GuardDestination.PROFILE_PRIVACY) },
        )
    }
}

@Composable
private fun messagesItem(
    messages: MutableList<NativeChatContextMessage>,
    scope: LazyItemScope,
) {
    NativeSectionCard(
        title = "聊天消息区",
        eyebrow = "建议向客服中心等页面沿用 role/content 上下文消息流",
    ) {
        messages.forEach { message ->
            val isUser = message.role == "user"
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = if (isUser) Color(4281734273) else Color(4280956463))
            ) {
                Text(
                    text = message.content,
                    modifier = Modifier.padding(14.dp),
                    color = Color(4291177716),
                    fontSize = nativeAdaptiveSpec().bodySize,
                    lineHeight = 21.sp,
                )
            }
        }
    }
}

@Composable
private fun inputItem(
    draftState: androidx.compose.runtime.MutableState<String>,
    messages: MutableList<NativeChatContextMessage>,
    scope: LazyItemScope,
) {
    NativeSectionCard(
        title = "输入与发送",
        eyebrow = "后续接自然语言理解后，只需要替换入口和上下文，不必重写页面",
    ) {
        OutlinedTextField(
            value = draftState.value,
            onValueChange = { draftState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("输入文字...") },
            singleLine = false,
            minLines = nativeAdaptiveSpec().textAreaMinLines,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().horizontalSpacing)) {
            Button(
                onClick = {
                    val text = draftState.value.trim()
                    if (text.isNotEmpty()) {
                        // The user message goes in before the reply so the list reads in
                        // conversation order.
                        messages.add(NativeChatContextMessage(role = "user", content = text))
                        messages.add(buildProfileChatReply(text))
                        // The draft is cleared only after a successful send.
                        draftState.value = ""
                    }
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("发送")
            }
            // Clears only the draft; sent messages stay.
            OutlinedButton(onClick = { draftState.value = "" }, modifier = Modifier.weight(1f)) {
                Text("清空")
            }
        }
    }
}

@Composable
fun NativeMyServiceScreen(
    onNavigate: (GuardDestination) -> Unit,
    onBack: () -> Unit,
) {
    var draft by remember { mutableStateOf("") }
    // Created once per screen instance and reused for every tick.
    val timeFormatter = remember { SimpleDateFormat("HH:mm", Locale.CHINA) }
    var deviceNowMillis by remember { mutableStateOf(System.currentTimeMillis()) }

    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves. Ticks are not aligned to minute boundaries, so the label can lag the real
    // clock by up to 60 seconds.
    LaunchedEffect(Unit) {
        while (true) {
            deviceNowMillis = System.currentTimeMillis()
            delay(60_000L)
        }
    }

    // Keyed on the tick, so formatting reruns only after a refresh, giving a 24-hour label such as
    // 14:05.
    val deviceTimeLabel = remember(deviceNowMillis) { timeFormatter.format(Date(deviceNowMillis)) }
    val scope = rememberCoroutineScope()

    // Starts with a single assistant greeting. The state list makes each add recompose the message
    // section, and the history is lost once the screen leaves composition.
    val messages = remember { mutableStateListOf(NativeChatContextMessage("assistant", "这里是客服咨询。你可以直接输入账号、设备、评估、隐私或登录相关问题，我会优先给出当前原生页面内可操作的入口。")) }
    NativePageFrame(
        title = "客服咨询",
        subtitle = "对照旧版 MyService：保留服务说明、聊天区、快捷入口与发送框。",
        onBack = onBack,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().verticalSpacing),
        ) {
            item {
                NativeSectionCard(
                    title = "我的客服",
                ) {
                    Text("当前设备时间 ${deviceTimeLabel}，可咨询账号、设备、评估和隐私相关问题。", color = Color(4285429377), fontSize = nativeAdaptiveSpec().bodySize, lineHeight = 20.sp)
                }
            }
            item {
                NativeSectionCard(
                    title = "快捷入口",
                ) {
                    shortcutsCard(onNavigate, this)
                }
            }
            item {
                messagesItem(messages, this)
            }
            item {
                // Exposes the delegated draft text as a MutableState for the input section.
                inputItem(draftState = object : MutableState<String> {
                    override var value: String
                        get() = draft
                        set(value) {
                            draft = value
                        }

                    // component1 and component2 allow destructuring as a value and setter pair;
                    // the setter writes the same draft as the value property.
                    override fun component1(): String = draft

                    override fun component2(): (String) -> Unit = { draft = it }
                }, messages = messages, scope = this)
            }
        }
    }
}
