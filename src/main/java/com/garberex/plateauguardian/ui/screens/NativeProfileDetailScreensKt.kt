package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.AssignmentInd
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.garberex.plateauguardian.ui.NativePageFrame
import com.garberex.plateauguardian.ui.navigation.GuardDestination
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun NativeMyAccountScreen(
    sessionStore: GuardSessionStore,
    onBack: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // Coroutines launched from this scope are cancelled when NativeMyAccountScreen leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // These flags use remember, not rememberSaveable, so a configuration change or process
    // recreation resets them to their initial values.
    val isDeleting = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }

    NativePageFrame(
        title = "我的账户",
        subtitle = "账号信息占位，按系统权限说明保留删除入口。",
        onBack = onBack
    ) {
        NativeSectionCard(title = "账户安全") {
            NativeListRow(
                title = "删除账户",
                value = "申请删除",
                subtitle = "请求已提交，审核通过后将删除账户及相关数据",
                icon = Icons.Outlined.DeleteForever,
                onClick = { setShowDeleteConfirm(showDeleteConfirm, true) },
                iconTint = NativeRed
            )
        }
        // Always composed, but the dialog draws nothing unless showDeleteConfirm is true. The same
        // state objects are shared so the dialog and the delete row act on one flag.
        NativeDeleteAccountDialog(showDeleteConfirm, scope, sessionStore, onLoggedOut, isDeleting, statusMessage)
    }
}

// Confirmation dialog for the account deletion request; both buttons are disabled while deleting.
@Composable
private fun NativeDeleteAccountDialog(
    showDeleteConfirm: MutableState<Boolean>,
    scope: CoroutineScope,
    sessionStore: GuardSessionStore,
    onLoggedOut: () -> Unit,
    isDeleting: MutableState<Boolean>,
    statusMessage: MutableState<String?>
) {
    // The AlertDialog exists only while the flag is true. Setting it to false from either button
    // or a dismiss request removes it entirely.
    if (isDeleteConfirmShown(showDeleteConfirm)) {
        // A dismiss request always hides the dialog, whatever isDeleting holds.
        AlertDialog(
            onDismissRequest = { setShowDeleteConfirm(showDeleteConfirm, false) },
            title = {
                Text(
                    text = "确认申请删除账户？",
                    style = MaterialTheme.typography.titleMedium,
                    color = NativeText
                )
            },
            text = {
                Text(
                    text = "删除申请提交后，审核通过时将删除您的账户和相关数据。账户删除申请无需邮箱验证码，但实际删除前平台会进行必要的身份或账号风险核验。",
                    style = MaterialTheme.typography.bodySmall,
                    color = NativeTextSubtle
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The action runs in the composition-bound scope, so leaving this
                            // screen cancels it mid-flight. It gets the state holders themselves
                            // rather than their values, so whatever it writes to them is seen here
                            // on the next recomposition.
                            nativeMyAccountScreenDeleteAction(
                                isDeleting,
                                sessionStore,
                                onLoggedOut,
                                showDeleteConfirm,
                                statusMessage
                            )
                        }
                    },
                    enabled = !isDeletingAccount(isDeleting)
                ) {
                    // The label follows the same flag as enabled, so the disabled button reads as
                    // in progress.
                    Text(
                        text = if (isDeletingAccount(isDeleting)) "处理中..." else "确认"
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { setShowDeleteConfirm(showDeleteConfirm, false) },
                    enabled = !isDeletingAccount(isDeleting)
                ) {
                    Text(text = "取消", style = MaterialTheme.typography.labelLarge, color = NativeTextSubtle)
                }
            },
            containerColor = MaterialTheme.colorScheme.surface,
            textContentColor = NativeTextSubtle,
            titleContentColor = NativeText
        )
    }
}

/**
 * These helpers are the only places the screen reads or writes these two flags.
 */
private fun setShowDeleteConfirm(
    showDeleteConfirm: MutableState<Boolean>,
    visible: Boolean
) {
    showDeleteConfirm.value = visible
}

private fun isDeleteConfirmShown(showDeleteConfirm: MutableState<Boolean>) = showDeleteConfirm.value

private fun isDeletingAccount(isDeleting: MutableState<Boolean>) = isDeleting.value

@Composable
fun NativePrivacyCenterScreen(
    onNavigate: (GuardDestination) -> Unit,
    onBack: () -> Unit,
) {
    // Held only in composition memory, so the switch starts checked each time this screen enters
    // composition. Nothing shown here persists the choice.
    val recommendation = remember { mutableStateOf(true) }
    NativePageFrame(
        title = "隐私保护中心",
        subtitle = "沿用旧版分组结构，系统权限、推荐开关、档案管理和协议入口全部转成原生列表。",
        onBack = onBack
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().verticalSpacing)
        ) {
            // Each section is a separate lazy item, so a card is composed only when it scrolls
            // into view.
            item {
                NativeSectionCard(title = "系统权限") {
                    NativeListRow(
                        title = "手机权限管理",
                        value = "进入",
                        subtitle = "设备权限管理，隐私内容屏蔽",
                        icon = Icons.Outlined.PrivacyTip,
                        onClick = { onNavigate(GuardDestination.PrivacySettings) }
                    )
                    NativeRowDivider()
                    NativeListRow(
                        title = "消息管理",
                        value = "进入",
                        subtitle = "通知类别与提醒策略",
                        icon = Icons.Outlined.Notifications,
                        onClick = { onNavigate(GuardDestination.Notifications) }
                    )
                }
            }
            item {
                NativeSectionCard(title = "我的伴侣") {
                    NativeMasterSwitchRow(
                        title = "是否推荐伴侣给对方",
                        subtitle = "公开对方可通过公开档案推荐我的伴侣",
                        checked = isRecommendationEnabled(recommendation),
                        onCheckedChange = { setRecommendation(recommendation, it) }
                    )
                }
            }
            item {
                NativeSectionCard(title = "档案管理") {
                    NativeListRow(
                        title = "个人档案管理",
                        value = "进入",
                        subtitle = "公开 / 私密，推荐给谁看，仅谁可查看",
                        icon = Icons.Outlined.Folder,
                        onClick = { onNavigate(GuardDestination.PrivacyProfileManager) }
                    )
                }
            }
            item {
                NativeSectionCard(title = "协议与合规") {
                    NativeListRow(
                        title = "用户协议",
                        value = "查看",
                        subtitle = "基础协议结构占位，后续可接正式版本。",
                        icon = Icons.Outlined.Description,
                        onClick = { onNavigate(GuardDestination.TermsOfService) }
                    )
                    NativeRowDivider()
                    NativeListRow(
                        title = "隐私协议",
                        value = "查看",
                        subtitle = "Native 壳先保留统一页面，详细正文后续再细化。",
                        icon = Icons.Outlined.PrivacyTip,
                        onClick = { onNavigate(GuardDestination.PrivacyPolicy) }
                    )
                    NativeRowDivider()
                    NativeListRow(
                        title = "个人信息收集清单",
                        value = "查看",
                        subtitle = "保留合规说明模块，未来可继续补表格内容。",
                        icon = Icons.Outlined.Assessment,
                        onClick = { onNavigate(GuardDestination.PersonalInfoList) }
                    )
                    NativeRowDivider()
                    NativeListRow(
                        title = "用户权利说明",
                        value = "查看",
                        subtitle = "保留权限说明模块，避免后续再加回旧 WebView。",
                        icon = Icons.Outlined.AssignmentInd,
                        onClick = { onNavigate(GuardDestination.Permissions) }
                    )
                    NativeRowDivider()
                    // ReportCenter is built with a constructor call on each click, while every
                    // other destination here is referenced as an existing value.
                    NativeListRow(
                        title = "举报中心",
                        value = "进入",
                        subtitle = "旧版关于协议分组里的举报入口已经全面转成原生列表",
                        icon = Icons.Outlined.WarningAmber,
                        onClick = { onNavigate(GuardDestination.ReportCenter()) }
                    )
                }
            }
        }
    }
}

private fun isRecommendationEnabled(recommendation: MutableState<Boolean>) = recommendation.value

private fun setRecommendation(
    recommendation: MutableState<Boolean>,
    enabled: Boolean
) {
    recommendation.value = enabled
}
