package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.garberex.plateauguardian.ui.NativePageFrame
import com.garberex.plateauguardian.ui.navigation.GuardDestination
import kotlinx.coroutines.launch

// Entry rows shown inside the family section card of the family screen.
@Composable
private fun ColumnScope.NativeMyFamilyEntryRows(onNavigate: (GuardDestination) -> Unit) {
    NativeListRow(
        "新增家庭成员",
        "进入成员录入表单",
        "进入",
        icon = Icons.Outlined.Person,
        onClick = { onNavigate(GuardDestination.FamilyForm) }
    )
    NativeRowDivider()
    NativeListRow(
        "紧急联系人",
        "同步通知链与联系人",
        "进入",
        icon = Icons.Outlined.WarningAmber,
        onClick = { onNavigate(GuardDestination.EmergencyContact) }
    )
}

@Composable
fun NativeFamilyFormScreen(onBack: () -> Unit) {
    NativeSimplePage(
        title = "家庭成员表单",
        subtitle = "对应成员录入流程，保持字段层级与旧 UI 一致。",
        onBack = onBack,
        sectionTitle = "表单字段",
        sectionBody = "姓名、性别、年龄、体重与关系字段都已在原生页面模型中预留。",
        footerBody = "下一步把输入校验和保存逻辑从旧 UI 平移到原生。"
    )
}

@Composable
fun NativeMyAccountScreen(sessionStore: GuardSessionStore, onBack: () -> Unit, onLoggedOut: () -> Unit) {
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var isDeleting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs once when the screen enters composition. Both refreshes share one runCatching, so if
    // refreshAuthStatus throws, refreshProfile is skipped and only that error's message is shown.
    LaunchedEffect(Unit) {
        runCatching {
            sessionStore.refreshAuthStatus()
            sessionStore.refreshProfile()
        }.onFailure {
            statusMessage = it.message ?: "账户状态加载失败"
        }
    }

    // Labels are recomputed from sessionStore.authStatus on every recomposition. A null
    // phoneMasked shows "未绑定".
    val authStatus = sessionStore.authStatus
    val phoneLabel = authStatus.phoneMasked ?: "未绑定"
    val wechatLabel = if (authStatus.wechatBound) "已绑定微信账号" else "未绑定"
    val googleLabel = if (authStatus.googleBound) "已绑定 Google 账号" else "未绑定"
    val appleLabel = if (authStatus.appleBound) "已绑定 Apple 账号" else "未绑定"
    NativePageFrame(
        title = "账号管理",
        subtitle = "手机号始终是主身份锚点，微信 / Google / Apple 都挂在同一手机号账户下。",
        onBack = onBack
    ) {
        NativeSectionCard(
            title = "主身份",
            body = "手机号：$phoneLabel"
        )
        NativeSectionCard(
            title = "登录方式",
            body = "微信：$wechatLabel\nGoogle：$googleLabel\nApple：$appleLabel"
        )
        NativeSectionCard(
            title = "说明",
            body = "不支持再新建独立邮箱账号。后续扩展只允许绑定到当前手机号账户下。"
        )
        // The status card appears only while a message is set.
        statusMessage?.let { NativeSectionCard(title = "状态", body = it) }
        Button(
            onClick = {
                showDeleteConfirm = true
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("删除账号")
        }
    }

    // The dialog is drawn outside NativePageFrame, on top of the page.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = {
                if (!isDeleting) showDeleteConfirm = false
            },
            confirmButton = {
                Button(
                    enabled = !isDeleting,
                    onClick = {
                        scope.launch {
                            // Set before the suspending delete so that the confirm button, the
                            // cancel button and outside-tap dismissal are all disabled. This stops
                            // a second delete from being launched or the dialog from closing
                            // mid-request.
                            isDeleting = true
                            // Clears any earlier load or delete error, so the status card only
                            // reflects this attempt.
                            statusMessage = null
                            runCatching { sessionStore.deleteAccount() }
                                .onSuccess {
                                    showDeleteConfirm = false
                                    onLoggedOut()
                                }
                                .onFailure {
                                    statusMessage = it.message ?: "删除账号失败"
                                    // Reset only on failure, which lets the user retry or cancel.
                                    // On success the flag stays set because the screen is left
                                    // through onLoggedOut.
                                    isDeleting = false
                                }
                        }
                    }
                ) {
                    Text(if (isDeleting) "处理中..." else "确认删除")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !isDeleting,
                    onClick = { showDeleteConfirm = false }
                ) { Text("取消") }
            },
            title = { Text("删除账号") },
            text = { Text("该操作无法撤销，将删除你的本人档案、关联家庭成员及所有信息，请确认后继续。") }
        )
    }
}
