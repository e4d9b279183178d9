package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garberex.plateauguardian.ui.NativePageFrame

/**
 * Support chat screen. Each non-blank message gets the same fixed assistant reply, and the draft
 * is then cleared.
 */
@Composable
fun NativeMyServiceScreen(onBack: () -> Unit) {
    val draft = remember { mutableStateOf("") }
    // The transcript lives only in this composition's remember. It starts with one assistant
    // greeting and is lost when the screen leaves composition.
    val messages = remember {
        mutableStateListOf(
            NativeChatContextMessage(
                "assistant",
                "您好，这里是高原智卫的人工/在线客服入口。当前原生版先保留页面承接，后续我再把更细的问题分流按钮补上。",
            ),
        )
    }

    // This is read once per composition for the field value, the send button's enabled flag and
    // its tint. The click handler reads the state again so it acts on the draft as it is at click
    // time.
    val currentDraft = nativeMyServiceDraft(draft)
    NativePageFrame(
        title = "联系客服",
        subtitle = "原生客服页",
        onBack = onBack,
    ) {
        NativeSectionCard(title = "会话", subtitle = null) {
            messages.forEach { message ->
                val isUser = message.role == "user"
                val bubbleColor = if (isUser) Color(0xFF243042) else Color(0xFF0F1620)
                val textColor = if (isUser) Color.White else Color(0xFFCBD5E1)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(bubbleColor, RoundedCornerShape(16.dp))
                        .padding(14.dp),
                ) {
                    Text(
                        text = "${if (isUser) "我" else "客服"}：${message.content}",
                        color = textColor,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
            Divider(color = Color(0xFF1A2028))
            // A draft that is blank after trimming disables the send button. The click handler
            // also returns early on a blank draft, so nothing is appended.
            OutlinedTextField(
                value = currentDraft,
                onValueChange = { value -> setNativeMyServiceDraft(draft, value) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("输入问题", color = Color(0xFF94A3B8)) },
                minLines = 3,
                maxLines = 5,
                leadingIcon = { Icon(Icons.Outlined.Forum, contentDescription = "消息", tint = Color(0xFF94A3B8)) },
                trailingIcon = {
                    IconButton(
                        onClick = {
                            val text = nativeMyServiceDraft(draft).trim()
                            if (text.isEmpty()) return@IconButton
                            messages.add(NativeChatContextMessage("user", text))
                            messages.add(NativeChatContextMessage("assistant", "已收到。当前原生客服页优先把入口打通：账号问题去“账号管理”，隐私问题去“隐私中心”，紧急通知链去“紧急联系人”。"))
                            setNativeMyServiceDraft(draft, "")
                        },
                        enabled = currentDraft.trim().isNotEmpty(),
                    ) {
                        Icon(
                            Icons.Outlined.Send,
                            contentDescription = "发送",
                            tint = if (currentDraft.trim().isEmpty()) Color(0xFFB8BCC6) else Color(0xFF0386FD),
                        )
                    }
                },
                shape = RoundedCornerShape(18.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = Color(0xFF3390FF),
                    unfocusedBorderColor = Color(0xFF1F2937),
                    cursorColor = Color(0xFF3390FF),
                    focusedContainerColor = Color(0xFF050505),
                    unfocusedContainerColor = Color(0xFF050505),
                ),
            )
        }
        NativeSectionCard(title = "常见问题", subtitle = null) {
            // Tapping a prompt replaces the whole draft and does not send it; the user still
            // presses send.
            nativeMyServicePrompts().forEachIndexed { index, prompt ->
                NativeListRow(
                    title = prompt,
                    subtitle = "点一下直接带入会话",
                    onClick = { setNativeMyServiceDraft(draft, prompt) },
                    trailing = "",
                    leadingIcon = Icons.Outlined.Chat,
                )
                // Dividers go between rows only, so the last prompt has none below it.
                if (index != nativeMyServicePrompts().lastIndex) {
                    NativeRowDivider()
                }
            }
        }
    }
}

private fun nativeMyServiceDraft(draft: MutableState<String>): String = draft.value

private fun setNativeMyServiceDraft(draft: MutableState<String>, value: String) {
    draft.value = value
}

private fun nativeMyServicePrompts(): List<String> = listOf(
    "为什么今天建议短时吸氧一次？",
    "冲峰前 24 小时最关键的准备？",
    "健康档案里哪些项目还没补齐？",
    "怎样联系家属让他们更省心？",
)

@Composable
fun NativeMyAgreementsScreen(onBack: () -> Unit) {
    // The initial selection is the first agreement, so AGREEMENT_ITEMS must not be empty, or
    // first() throws.
    val selectedTitle = remember { mutableStateOf(AGREEMENT_ITEMS.first().title) }
    NativePageFrame(
        title = "协议与公告",
        subtitle = "原生列表承接旧版协议清单，详情内容保持页内可读。",
        onBack = onBack,
    ) {
        // The two items are the agreement list and the body of the selected agreement. Tapping a
        // row only changes which body the second item shows.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().verticalSpacing), modifier = Modifier.fillMaxWidth()) {
            item {
                NativeSectionCard(title = "协议清单") {
                    AGREEMENT_ITEMS.forEachIndexed { index, item ->
                        NativeListRow(
                            title = item.title,
                            trailing = if (nativeMyAgreementsActiveTitle(selectedTitle) == item.title) "当前" else "切换",
                            leadingIcon = Icons.Outlined.Description,
                            onClick = { setNativeMyAgreementsActiveTitle(selectedTitle, item.title) },
                        )
                        // Same between-rows rule as the prompt list: no divider after the last
                        // agreement.
                        if (index != AGREEMENT_ITEMS.lastIndex) {
                            NativeRowDivider()
                        }
                    }
                }
            }
            item {
                // This throws NoSuchElementException if no item has the selected title. That
                // cannot happen while selectedTitle is only ever set from AGREEMENT_ITEMS titles.
                // If titles repeat, the first match supplies the body.
                val active = AGREEMENT_ITEMS.first { it.title == nativeMyAgreementsActiveTitle(selectedTitle) }
                NativeSectionCard(title = active.title) {
                    Text(
                        text = active.body,
                        color = Color(0xFF6E7681),
                        fontSize = nativeAdaptiveSpec().bodySize,
                        lineHeight = 20.sp,
                    )
                }
            }
        }
    }
}

private fun nativeMyAgreementsActiveTitle(selectedTitle: MutableState<String>): String = selectedTitle.value

private fun setNativeMyAgreementsActiveTitle(selectedTitle: MutableState<String>, value: String) {
    selectedTitle.value = value
}

@Composable
fun NativeMyAboutScreen(onBack: () -> Unit) {
    // Static page: every text is fixed and nothing here reacts to input.
    NativeSimplePage(
        title = "关于",
        subtitle = "承接应用介绍、版本信息和产品说明页。",
        onBack = onBack,
        cardTitle = "应用信息",
        cardBody = "高原智卫原生版\n版本 1.0\n提供高原健康守护、评估、安全建议和紧急辅助。",
        hint = "这里保留应用版本、更新日志和联系方式入口说明。",
    )
}
