package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garberex.plateauguardian.ui.navigation.GuardDestination

@Composable
private fun ColumnScope.NativeMyServiceScreen_lambda_116_lambda_115_lambda_114_lambda_102_lambda_101(onNavigate: (GuardDestination) -> Unit) {
    // Chips wrap onto further rows when the width runs out, with 10dp gaps both ways.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each chip only hands its destination to onNavigate; the caller does the actual
        // navigation.
        NativeActionChip("账号管理", Icons.Outlined.Person, listOf(Color(0xFF8FCBFF), Color(0xFF4DA4FF))) { onNavigate(GuardDestination.MyAccount) }
        NativeActionChip("隐私中心", Icons.Outlined.PrivacyTip, listOf(Color(0xFFDAD9FF), Color(0xFF8E89FF))) { onNavigate(GuardDestination.PrivacyCenter) }
        NativeActionChip("紧急联系人", Icons.Outlined.WarningAmber, listOf(Color(0xFFFFD37D), Color(0xFFFFA650))) { onNavigate(GuardDestination.EmergencyContact) }
    }
}

@Composable
private fun LazyItemScope.NativeMyServiceScreen_lambda_116_lambda_115_lambda_114_lambda_105(messages: SnapshotStateList<NativeChatContextMessage>) {
    NativeSectionCard(title = "会话") {
        // Bubbles follow list order. Because messages is a SnapshotStateList, adding or removing
        // entries recomposes this card. An empty list leaves it with no bubbles.
        messages.forEach { message ->
            NativeChatBubble(
                role = message.role,
                text = message.content,
            )
        }
    }
}

// Message composer: a draft text field and a send button.
@Composable
private fun LazyItemScope.NativeMyServiceScreen_lambda_116_lambda_115_lambda_114_lambda_113(
    draftDelegate: MutableState<String>,
    messages: SnapshotStateList<NativeChatContextMessage>,
) {
    NativeSectionCard(title = "发送消息") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The field is controlled: its value comes from draftDelegate through
            // NativeMyServiceScreen_lambda_83, and edits go back through onValueChange, so the
            // field keeps no text of its own.
            val draft = NativeMyServiceScreen_lambda_83(draftDelegate)
            OutlinedTextField(
                value = draft,
                onValueChange = { NativeMyServiceScreen_lambda_116_lambda_115_lambda_114_lambda_113_lambda_112_lambda_111_lambda_107_lambda_106(draftDelegate, it) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("请输入消息") },
                shape = RoundedCornerShape(20.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color(0xFFF7F8FA),
                    unfocusedContainerColor = Color(0xFFF7F8FA),
                ),
            )
            // The click handler gets both the message list and the draft holder, and the button
            // content is also built from draftDelegate.
            IconButton(
                onClick = { NativeMyServiceScreen_lambda_116_lambda_115_lambda_114_lambda_113_lambda_112_lambda_111_lambda_109_lambda_108(messages, draftDelegate) },
            ) {
                NativeMyServiceScreen_lambda_116_lambda_115_lambda_114_lambda_113_lambda_112_lambda_111_lambda_110(draftDelegate)
            }
        }
    }
}
