package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pieces of the native account screen: the binding overview and operations list shown
// inside its page frame, and the delete-confirm dialog.

@Composable
private fun ColumnScope.NativeMyAccountContent(
    phoneDisplay: String,
    wechatDisplay: String,
    authStatus: NativeAuthStatus,
    googleDisplay: String,
    appleDisplay: String,
    scope: CoroutineScope,
    sessionStore: GuardSessionStore,
    onLoggedOut: () -> Unit,
    statusMessageState: MutableState<String?>,
    showDeleteConfirmState: MutableState<Boolean>
) {
    // Delegated state writes go back to the caller's MutableState objects, so this screen and
    // NativeMyAccountDeleteConfirm share the status message and the dialog flag.
    var statusMessage by statusMessageState
    var showDeleteConfirm by showDeleteConfirmState

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().verticalSpacing)
    ) {
        item {
            NativeSectionCard("绑定概览") {
                NativeListRow(
                    "手机号",
                    phoneDisplay,
                    "主身份",
                    icon = Icons.Outlined.Person
                )
                NativeRowDivider()
                NativeListRow(
                    title = "微信号",
                    detail = wechatDisplay,
                    accessory = if (authStatus.wechatBound) "已绑定" else "仅小程序可绑",
                    icon = Icons.Outlined.ChatBubbleOutline
                )
                NativeRowDivider()
                NativeListRow(
                    title = "Google",
                    detail = googleDisplay,
                    accessory = if (authStatus.googleBound) "已绑定" else "未绑定",
                    icon = Icons.Outlined.AccountCircle
                )
                NativeRowDivider()
                NativeListRow(
                    title = "Apple ID",
                    detail = appleDisplay,
                    accessory = if (authStatus.appleBound) "已绑定" else "暂不支持绑定",
                    icon = Icons.Outlined.AccountCircle
                )
            }
        }

        item {
            NativeSectionCard("说明") {
                Text("微信号仅可在小程序内绑定。", fontSize = 12.sp)
            }
        }

        item {
            NativeSectionCard("操作") {
                NativeSecondaryButton(
                    "刷新绑定状态",
                    modifier = Modifier.height(46.dp),
                    onClick = {
                        scope.launch {
                            refreshNativeBindingStatus(sessionStore) { statusMessage = it }
                        }
                    }
                )
                NativePrimaryButton(
                    "退出登录",
                    modifier = Modifier.height(46.dp),
                    onClick = {
                        scope.launch {
                            logoutNativeAccount(sessionStore, onLoggedOut) { statusMessage = it }
                        }
                    }
                )
                // This only opens the confirm dialog; the deletion request itself is sent from
                // NativeMyAccountDeleteConfirm.
                NativeSecondaryButton("账号注销", modifier = Modifier.height(46.dp), onClick = { showDeleteConfirm = true })

                // Every status message uses the same red text, including success messages such as
                // the refresh confirmation; nothing is drawn while it is null.
                statusMessage?.let {
                    Text(it, fontSize = 12.sp, color = Color(0xFFD94A4A))
                }
            }
        }
    }
}

@Composable
private fun NativeMyAccountDeleteConfirm(
    scope: CoroutineScope,
    sessionStore: GuardSessionStore,
    onLoggedOut: () -> Unit,
    statusMessageState: MutableState<String?>,
    showDeleteConfirmState: MutableState<Boolean>,
    isDeletingState: MutableState<Boolean>
) {
    var statusMessage by statusMessageState
    var showDeleteConfirm by showDeleteConfirmState
    var isDeleting by isDeletingState

    // The dialog is composed only while the shared flag is true, so closing it removes it from the
    // UI.
    if (showDeleteConfirm) {
        AlertDialog(
            // The dialog stays open while a deletion request is in flight.
            onDismissRequest = { if (!isDeleting) showDeleteConfirm = false },
            confirmButton = {
                TextButton(
                    enabled = !isDeleting,
                    onClick = {
                        scope.launch {
                            // While this is true, both buttons are disabled and outside dismissal
                            // is ignored, which blocks a second request while one is running.
                            isDeleting = true
                            statusMessage = "正在提交注销申请..."
                            try {
                                val result = sessionStore.deleteAccount()
                                if (result.ok) {
                                    // After a successful deletion, the session store also logs out
                                    // before onLoggedOut runs. The logout result is not checked
                                    // here.
                                    sessionStore.logout()
                                    onLoggedOut()
                                } else {
                                    // A failure with no reason falls back to the same text used
                                    // when deleteAccount throws.
                                    statusMessage = result.reason ?: "账号注销接口暂不可用，请稍后重试"
                                }
                            } catch (error: Exception) {
                                statusMessage = "账号注销接口暂不可用，请稍后重试"
                            } finally {
                                isDeleting = false
                                showDeleteConfirm = false
                            }
                        }
                    }
                ) {
                    Text("确认注销", color = NativeColors.Danger)
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !isDeleting,
                    onClick = { showDeleteConfirm = false }
                ) {
                    Text("取消")
                }
            },
            title = { Text("账号注销") },
            text = {
                Text(
                    "注销申请提交后，会退出当前 Android 登录，并等待服务端确认注销结果。此操作不是即时删除。",
                    fontSize = 14.sp,
                    lineHeight = 21.sp
                )
            }
        )
    }
}

private suspend fun refreshNativeBindingStatus(
    sessionStore: GuardSessionStore,
    setStatus: (String?) -> Unit
) {
    try {
        // Only a true result returns early. A false result or an exception both fall through to
        // the failure message, and the displayed binding values stay as they were.
        if (sessionStore.refreshUserProfile()) {
            setStatus("绑定状态已刷新")
            return
        }
    } catch (_: Exception) {
        // Keep the native UI usable when profile refresh is temporarily unavailable.
    }

    setStatus("绑定状态暂时刷新失败，已保留当前展示")
}

private suspend fun logoutNativeAccount(
    sessionStore: GuardSessionStore,
    onLoggedOut: () -> Unit,
    setStatus: (String?) -> Unit
) {
    // The progress text stays only until logout finishes. On failure it is replaced by the reason
    // or a generic message.
    setStatus("正在退出登录...")
    val result = sessionStore.logout()
    if (result.ok) {
        onLoggedOut()
    } else {
        setStatus(result.reason ?: "退出登录失败")
    }
}
