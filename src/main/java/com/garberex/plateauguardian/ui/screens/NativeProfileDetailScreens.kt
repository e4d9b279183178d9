package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.AssignmentInd
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Emergency
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garberex.plateauguardian.ui.NativePageFrame
import com.garberex.plateauguardian.ui.navigation.GuardDestination
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Agreement entries shown by NativeMyAgreementsScreen. The title doubles as the selection key
 * there: the screen starts on the first entry, marks rows by comparing titles, and looks up the
 * shown content with first { title == selected }. So the titles must stay unique and the list must
 * never be empty, or AGREEMENT_ITEMS.first() and that lookup throw NoSuchElementException.
 */
private val AGREEMENT_ITEMS: List<AgreementItem> =
    listOf(
        AgreementItem(
            title = "用户服务协议",
            content = "本应用提供高原健康守护、设备接入、智能问答与紧急辅助功能。使用前请确认你已理解相关风险提示，紧急情况仍应优先联系线下救援与医疗机构。",
        ),
        AgreementItem(
            title = "隐私保护政策",
            content = "我们以手机号作为账号主身份锚点，仅在提供账号安全、设备同步、问答服务和紧急辅助时处理必要信息。你可在隐私中心管理权限、通知和数据展示入口。",
        ),
        AgreementItem(
            title = "隐私政策更新公告",
            content = "近期更新重点包括：手机号作为统一身份锚点、第三方登录改为附属绑定关系、离线医疗知识库继续保留本地兜底能力。",
        ),
        AgreementItem(
            title = "个人信息收集清单",
            content = "可能采集的信息包括手机号、基础档案、设备健康数据、位置数据、紧急联系人和对话记录。采集范围随你的授权和功能使用范围变化。",
        ),
    )

/**
 * Static page: every summary value is a fixed string passed to NativeSimplePage, and the card body
 * puts one field per line by joining them with \n; nothing is read from the session store.
 */
@Composable
fun NativeProfileEditScreen(onBack: () -> Unit) {
    NativeSimplePage(
        title = "编辑资料",
        subtitle = "沿用旧版资料编辑页结构，当前先展示档案摘要与资料入口。",
        onBack = onBack,
        cardTitle = "档案摘要",
        cardBody = "昵称 高原探索者\n年龄 29\n体重 68kg\n肺活量 4200ml",
        note = "当前页保留资料摘要与编辑入口说明。",
    )
}

/**
 * Static page with no state or loading; it only forwards onBack and fixed texts to
 * NativeSimplePage.
 */
@Composable
fun NativePersonalInfoScreen(onBack: () -> Unit) {
    NativeSimplePage(
        title = "个人信息",
        subtitle = "承接基础档案展示，与旧版 PersonalInfo 的字段层级保持一致。",
        onBack = onBack,
        cardTitle = "我的档案",
        cardBody = "姓名、性别、年龄、体重、肺活量等信息会在这里维护，并参与评估和报告解释。",
        note = "当前页保留个人档案字段展示与资料说明。",
    )
}

/**
 * Static identity page whose single primary action sends the user to GuardDestination.MyAccount
 * through onNavigate; the page holds no state of its own.
 */
@Composable
fun NativeMyIdentityScreen(
    onNavigate: (GuardDestination) -> Unit,
    onBack: () -> Unit,
) {
    NativeSimplePage(
        title = "我的身份",
        subtitle = "保留实名认证与身份确认语义，并直接连到账号绑定页。",
        onBack = onBack,
        cardTitle = "实名认证",
        cardBody = "提交身份证信息后增强账户安全与医疗服务合规能力。",
        primaryActions = listOf(
            NativeListAction(
                title = "去账号管理",
                description = "进入统一身份与绑定状态页",
                onClick = { onNavigate(GuardDestination.MyAccount) },
            ),
        ),
        note = "当前页保留实名认证说明与账号管理入口。",
    )
}

/**
 * Family page: a lazy list of two items, a card of fixed member entries and a card of management
 * rows. Member data is hard-coded here, so the cards do not change with the signed-in account.
 */
@Composable
fun NativeMyFamilyScreen(
    onNavigate: (GuardDestination) -> Unit,
    onBack: () -> Unit,
) {
    NativePageFrame(
        title = "家庭成员",
        subtitle = "对应旧版 MyFamily 的成员卡、通知链和新增入口。",
        onBack = onBack,
    ) {
        // Item spacing comes from nativeAdaptiveSpec(), the same spec the other lists in this file
        // read, so all these lists share one vertical spacing value.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().verticalSpacing),
        ) {
            item {
                NativeSectionCard(title = "成员卡片") {
                    // Each member is one NativeMetricCard built from fixed label, value and detail
                    // strings; no click action is passed, so the cards only display.
                    NativeMetricCard(
                        label = "张三",
                        value = "张三（配偶）",
                        detail = "微信通知已开启，可调整通知颗粒度和告警范围。",
                    )
                    NativeMetricCard(
                        label = "李四",
                        value = "李四（子女）",
                        detail = "告警通知已开启，当前接收关键事件推送。",
                    )
                }
            }
            item {
                // NativeMyFamilyEntryRows has ColumnScope as receiver, so it can only be called
                // inside a column-like content lambda such as this card's.
                NativeSectionCard("管理入口") {
                    // The screen only passes onNavigate through, so which destinations the
                    // management entries open is decided by NativeMyFamilyEntryRows and the caller.
                    NativeMyFamilyEntryRows(onNavigate)
                }
            }
        }
    }
}

// Entry rows shown inside the family section card of the family screen.
@Composable
private fun ColumnScope.NativeMyFamilyEntryRows(onNavigate: (GuardDestination) -> Unit) {
    // Both rows call onNavigate directly with a fixed destination; the caller decides how the back
    // stack changes.
    NativeListRow(
        "新增家庭成员",
        "进入成员录入表单",
        "进入",
        icon = Icons.Outlined.Person,
        onClick = { onNavigate(GuardDestination.FamilyForm) }
    )
    // A divider is placed only between the two rows, never after the last one.
    NativeRowDivider()
    NativeListRow(
        "紧急联系人",
        "同步通知链与联系人",
        "进入",
        icon = Icons.Outlined.WarningAmber,
        onClick = { onNavigate(GuardDestination.EmergencyContact) }
    )
}

/**
 * Static form description page; no fields are edited or saved here, and the page keeps no state.
 */
@Composable
fun NativeFamilyFormScreen(onBack: () -> Unit) {
    NativeSimplePage(
        title = "家庭成员表单",
        subtitle = "对应成员录入流程，保持字段层级与旧 UI 一致。",
        onBack = onBack,
        cardTitle = "表单字段",
        cardBody = "姓名、性别、年龄、体重与关系字段都已在原生页面模型中预留。",
        note = "下一步把输入校验和保存逻辑从旧 UI 平移到原生。"
    )
}

/**
 * Account page. The screen owns the coroutine scope, the deleting flag, the dialog flag and the
 * status text, and passes the holders down, so NativeMyAccountContent and
 * NativeMyAccountDeleteConfirm read and write the same values. The dialog is composed after and
 * outside NativePageFrame, so it is not one of the list items.
 */
@Composable
fun NativeMyAccountScreen(sessionStore: GuardSessionStore, onBack: () -> Unit, onLoggedOut: () -> Unit) {
    // Coroutines started from this scope are cancelled when the screen leaves composition, which
    // stops refresh, logout and deletion work started from this page.
    val scope = rememberCoroutineScope()
    // Only the delete dialog receives this flag; the content list never reads it.
    val isDeleting = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the effect runs once each time the screen enters composition. The two
    // refreshes run in order inside one runCatching, so if refreshAuthStatus throws,
    // refreshProfile is skipped and only that first error's message, or the fixed fallback, is
    // shown.
    LaunchedEffect(Unit) {
        runCatching {
            sessionStore.refreshAuthStatus()
            sessionStore.refreshProfile()
        }.onFailure {
            statusMessage.value = it.message ?: "账户状态加载失败"
        }
    }

    // Read straight from the store on each composition; the labels below are rebuilt from it every
    // time, so they show whatever the store holds when the screen composes.
    val authStatus = sessionStore.authStatus
    // A null masked phone shows the unbound label instead of a number.
    val phoneLabel = authStatus.phoneMasked ?: "未绑定"
    // Each third-party flag maps to one of two fixed labels; no account name is shown for a bound
    // provider.
    val wechatLabel = if (authStatus.wechatBound) "已绑定微信账号" else "未绑定"
    val googleLabel = if (authStatus.googleBound) "已绑定 Google 账号" else "未绑定"
    val appleLabel = if (authStatus.appleBound) "已绑定 Apple 账号" else "未绑定"
    NativePageFrame(
        title = "账号管理",
        subtitle = "手机号始终是主身份锚点，微信 / Google / Apple 都挂在同一手机号账户下。",
        onBack = onBack
    ) {
        // Arguments are positional and their order must match the parameter list: phone, WeChat,
        // the raw status, Google, Apple, then scope, store, callback and the two holders. Swapping
        // two of the String labels would still compile and show the wrong provider's text.
        NativeMyAccountContent(
            phoneLabel,
            wechatLabel,
            authStatus,
            googleLabel,
            appleLabel,
            scope,
            sessionStore,
            onLoggedOut,
            statusMessage,
            showDeleteConfirm
        )
    }

    // Gets the same holders as the content, so tapping the cancellation entry there opens this
    // dialog, and the progress text it writes appears in the content's status line.
    NativeMyAccountDeleteConfirm(scope, sessionStore, onLoggedOut, statusMessage, showDeleteConfirm, isDeleting)
}

// The shorter variant of the account page: identity and sign-in cards with a delete button and
// its dialog. The app shows NativeMyAccountScreen.
@Composable
private fun NativeMyAccountSummaryScreen(sessionStore: GuardSessionStore, onBack: () -> Unit, onLoggedOut: () -> Unit) {
    // This variant keeps its state in local delegated vars rather than passing holders around, so
    // every read and write stays inside this one function.
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var isDeleting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Same once-per-entry refresh as the main account screen: auth status first, then profile,
    // with the first failure's message shown in the status card.
    LaunchedEffect(Unit) {
        runCatching {
            sessionStore.refreshAuthStatus()
            sessionStore.refreshProfile()
        }.onFailure {
            statusMessage = it.message ?: "账户状态加载失败"
        }
    }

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
        // These cards get plain text through body instead of a content lambda of list rows.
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
        // The status card is present only while a message exists.
        statusMessage?.let { NativeSectionCard(title = "状态", body = it) }
        // The button only opens the dialog; the request itself is sent from the dialog's confirm
        // button.
        Button(
            onClick = {
                showDeleteConfirm = true
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("删除账号")
        }
    }

    if (showDeleteConfirm) {
        // Outside taps close the dialog only while no request is running.
        AlertDialog(
            onDismissRequest = {
                if (!isDeleting) showDeleteConfirm = false
            },
            confirmButton = {
                Button(
                    enabled = !isDeleting,
                    onClick = {
                        scope.launch {
                            // Set before the suspend call so both dialog buttons stay disabled for
                            // its whole duration, which stops a second tap from sending another
                            // request.
                            isDeleting = true
                            // Clears the text of an earlier failed attempt before trying again.
                            statusMessage = null
                            // On success only the dialog flag is cleared and onLoggedOut runs,
                            // while isDeleting stays true. On failure the flag is reset so the
                            // user can retry, and the error text, or a fixed fallback, shows in
                            // the status card.
                            runCatching { sessionStore.requestAccountDeletion() }
                                .onSuccess {
                                    showDeleteConfirm = false
                                    onLoggedOut()
                                }
                                .onFailure {
                                    statusMessage = it.message ?: "删除账号失败"
                                    isDeleting = false
                                }
                        }
                    }
                ) {
                    // The confirm label switches to a progress text while isDeleting is true.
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
    // Delegating to the passed holders means writes here land in the screen's state, so the delete
    // dialog, composed outside this list, sees showDeleteConfirm change.
    var statusMessage by statusMessageState
    var showDeleteConfirm by showDeleteConfirmState

    // Three items in order: binding overview, WeChat note, and the operations card with the status
    // line.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().verticalSpacing)
    ) {
        item {
            NativeSectionCard("绑定概览") {
                // The phone row is always labelled as the main identity, whether or not a phone is
                // bound.
                NativeListRow(
                    "手机号",
                    phoneDisplay,
                    "主身份",
                    icon = Icons.Outlined.Person
                )
                NativeRowDivider()
                // Unbound WeChat shows a hint that binding is only possible in the mini program,
                // while unbound Google just shows unbound.
                NativeListRow(
                    title = "微信号",
                    subtitle = wechatDisplay,
                    value = if (authStatus.wechatBound) "已绑定" else "仅小程序可绑",
                    icon = Icons.Outlined.ChatBubbleOutline
                )
                NativeRowDivider()
                NativeListRow(
                    title = "Google",
                    subtitle = googleDisplay,
                    value = if (authStatus.googleBound) "已绑定" else "未绑定",
                    icon = Icons.Outlined.AccountCircle
                )
                NativeRowDivider()
                // Unbound Apple shows that binding is not supported yet; a true appleBound flag
                // still shows bound.
                NativeListRow(
                    title = "Apple ID",
                    subtitle = appleDisplay,
                    value = if (authStatus.appleBound) "已绑定" else "暂不支持绑定",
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
                // The refresh runs in the screen scope and receives the status holder itself, so
                // any text it sets shows in the line at the bottom of this card.
                NativeSecondaryButton(
                    "刷新绑定状态",
                    modifier = Modifier.height(46.dp),
                    onClick = {
                        scope.launch {
                            refreshAccountStatus(sessionStore, statusMessageState)
                        }
                    }
                )
                // Logout gets onLoggedOut and the status holder; this list does not navigate by
                // itself and leaves that to the callback.
                NativePrimaryButton(
                    "退出登录",
                    modifier = Modifier.height(46.dp),
                    onClick = {
                        scope.launch {
                            logoutAccount(sessionStore, onLoggedOut, statusMessageState)
                        }
                    }
                )
                // Only flips the dialog flag; NativeMyAccountDeleteConfirm, composed outside the
                // list, reacts to it.
                NativeSecondaryButton("账号注销", modifier = Modifier.height(46.dp), onClick = { showDeleteConfirm = true })

                // Every status message uses the same red text, including progress messages such as
                // the deletion notice; nothing is drawn while it is null.
                statusMessage?.let {
                    Text(it, fontSize = 12.sp, color = NativeRed)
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
    // Delegated vars over the shared holders; writes here change the screen's state and therefore
    // also what the content list shows.
    var statusMessage by statusMessageState
    var showDeleteConfirm by showDeleteConfirmState
    var isDeleting by isDeletingState

    if (showDeleteConfirm) {
        AlertDialog(
            // The dialog stays open while a deletion request is in flight.
            onDismissRequest = { if (!isDeleting) showDeleteConfirm = false },
            confirmButton = {
                TextButton(
                    enabled = !isDeleting,
                    onClick = {
                        scope.launch {
                            // Written before the request starts, so the status line in the content
                            // list shows progress while the request runs.
                            statusMessage = "正在提交注销申请..."
                            try {
                                // deleteAccount sets isDeleting first; while it is true, both buttons
                                // are disabled and outside dismissal is ignored, which blocks a second
                                // request while one is running. A successful request also clears the
                                // local session before onLoggedOut runs.
                                deleteAccount(isDeletingState, sessionStore, onLoggedOut, showDeleteConfirmState, statusMessageState)
                            } finally {
                                // The finally block runs on success, failure and cancellation
                                // alike, so once the call ends the dialog always closes and the
                                // flag is always cleared; after a failure the dialog does not stay
                                // open for a retry.
                                isDeleting = false
                                showDeleteConfirm = false
                            }
                        }
                    }
                ) {
                    // The confirm text uses the danger colour; the cancel text keeps the default
                    // colour.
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

// The account actions with their own status texts; the account screen uses refreshAccountStatus
// and logoutAccount.
private suspend fun refreshNativeBindingStatus(
    sessionStore: GuardSessionStore,
    setStatus: (String?) -> Unit
) {
    // Status is reported through the setStatus callback rather than a state holder, so the caller
    // decides where the text goes.
    try {
        // Only a completed refresh returns early. An exception falls through to the failure
        // message, and the displayed binding values stay as they were.
        sessionStore.refreshAuthStatus()
        // Reached only after refreshAuthStatus returns normally.
        setStatus("绑定状态已刷新")
        // The early return skips the failure message below.
        return
    } catch (_: Exception) {
        // Keep the native UI usable when profile refresh is temporarily unavailable.
    }

    // Reached only when the catch block ran.
    setStatus("绑定状态暂时刷新失败，已保留当前展示")
}

private suspend fun logoutNativeAccount(
    sessionStore: GuardSessionStore,
    onLoggedOut: () -> Unit,
    setStatus: (String?) -> Unit
) {
    // A progress text is set before the suspend call so the user sees that logout is running.
    setStatus("正在退出登录...")
    // runCatching catches any Throwable thrown by logout, so a failure is turned into a status
    // text instead of leaving this function.
    val result = runCatching { sessionStore.logout() }
    if (result.isSuccess) {
        // On success setStatus is not called again, so the progress text is not cleared here.
        onLoggedOut()
    } else {
        // The exception message is used when present; otherwise the fixed fallback is shown.
        setStatus(result.exceptionOrNull()?.message ?: "退出登录失败")
    }
}

// The account page variant that shows only the deletion request row; the app shows
// NativeMyAccountScreen.
@Composable
private fun NativeMyAccountDeletionScreen(
    sessionStore: GuardSessionStore,
    onBack: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // Same four holders as the main account screen, though nothing on this page reads the status
    // text; only the dialog receives it.
    val scope = rememberCoroutineScope()
    val isDeleting = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }

    NativePageFrame(
        title = "我的账户",
        subtitle = "账号信息占位，按系统权限说明保留删除入口。",
        onBack = onBack
    ) {
        NativeSectionCard(title = "账户安全") {
            // The row's subtitle is fixed text and does not depend on whether a request was
            // actually sent.
            NativeListRow(
                title = "删除账户",
                value = "申请删除",
                subtitle = "请求已提交，审核通过后将删除账户及相关数据",
                icon = Icons.Outlined.DeleteForever,
                onClick = { setShowDeleteConfirm(showDeleteConfirm, true) },
                iconTint = NativeRed
            )
        }
        // The dialog is composed inside the frame content after the security card, and shows only
        // while the dialog flag is true.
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
    // The helper reads .value, the same as reading the holder directly.
    if (isDeleteConfirmShown(showDeleteConfirm)) {
        // Outside dismissal here is not checked against isDeleting; during a request only the two
        // buttons are disabled.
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
                            // Arguments go in the order deleteAccount takes them: deleting flag,
                            // store, callback, dialog flag, status holder. No state is changed
                            // here before the call.
                            deleteAccount(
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
                    // The label and the enabled state read the same flag, so they switch together.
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
 * The helpers below only read or write a holder's value; they add no checks.
 */
private fun setShowDeleteConfirm(
    showDeleteConfirm: MutableState<Boolean>,
    visible: Boolean
) {
    showDeleteConfirm.value = visible
}

private fun isDeleteConfirmShown(showDeleteConfirm: MutableState<Boolean>) = showDeleteConfirm.value

private fun isDeletingAccount(isDeleting: MutableState<Boolean>) = isDeleting.value

/**
 * Privacy center: entry rows grouped into four cards plus one local switch. The switch value lives
 * only in remembered state and starts as true each time the screen enters composition; nothing
 * here sends it to the store.
 */
@Composable
fun NativePrivacyCenterScreen(
    onNavigate: (GuardDestination) -> Unit,
    onBack: () -> Unit,
) {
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
                    // The switch reads and writes its holder through isRecommendationEnabled and
                    // setRecommendation.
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
                    // ReportCenter is constructed here with no arguments, while the other rows
                    // pass object destinations.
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

// Privacy center list item: personalised recommendation toggle backed by the screen's state.
private fun LazyListScope.privacyRecommendationItem(recommendation: MutableState<Boolean>) {
    // Reads and writes recommendation.value directly, so this toggle and any other reader of the
    // same holder show one value.
    item {
        NativeSectionCard("个性化内容推荐") {
            NativeToggleRow(
                title = "个性化内容推荐",
                subtitle = "开启后，将为你推荐个性化内容",
                checked = recommendation.value,
                onCheckedChange = { recommendation.value = it },
            )
        }
    }
}

private fun LazyListScope.healthRecordsItem(onNavigate: (GuardDestination) -> Unit) {
    // Three rows leading to the family, device engine and account pages; the third opens
    // GuardDestination.MyAccount, the same page as account management.
    item {
        NativeSectionCard("健康档案管理") {
            NativeListRow(
                title = "家庭成员管理",
                subtitle = "进入家庭成员与通知链路管理",
                value = "进入",
                icon = Icons.Outlined.FamilyRestroom,
                onClick = { onNavigate(GuardDestination.MyFamily) },
            )
            NativeRowDivider()
            NativeListRow(
                title = "健康数据设备",
                subtitle = "进入已连接设备与引擎状态页",
                value = "进入",
                icon = Icons.Outlined.HealthAndSafety,
                onClick = { onNavigate(GuardDestination.Engine) },
            )
            NativeRowDivider()
            NativeListRow(
                title = "档案解绑设置",
                subtitle = "账号绑定与身份主锚点说明",
                value = "进入",
                icon = Icons.Outlined.Person,
                onClick = { onNavigate(GuardDestination.MyAccount) },
            )
        }
    }
}

private fun LazyListScope.policiesItem(onNavigate: (GuardDestination) -> Unit) {
    item {
        NativeSectionCard("协议与服务") {
            // Both policy rows open GuardDestination.MyAgreements with no argument, and that
            // screen always starts on its first entry, so either row lands on the same selection.
            NativeListRow(
                title = "隐私保护政策",
                subtitle = "阅读当前隐私政策",
                value = "进入",
                icon = Icons.Outlined.Description,
                onClick = { onNavigate(GuardDestination.MyAgreements) },
            )
            NativeRowDivider()
            NativeListRow(
                title = "隐私政策更新公告",
                subtitle = "阅读最近一次更新说明",
                value = "进入",
                icon = Icons.Outlined.Description,
                onClick = { onNavigate(GuardDestination.MyAgreements) },
            )
            NativeRowDivider()
            NativeListRow(
                title = "我的客服",
                subtitle = "咨询账号、设备和隐私问题",
                value = "进入",
                icon = Icons.Outlined.ChatBubbleOutline,
                onClick = { onNavigate(GuardDestination.MyService) },
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun shortcutsCard(
    onNavigate: (GuardDestination) -> Unit,
    scope: ColumnScope,
) {
    // Each tile has weight 1f, so the tiles in one row split its width evenly, and
    // maxItemsInEachRow caps a row at gridColumns tiles. With gridColumns = 2, the first two tiles
    // share the first row and the third starts a second row.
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
    // Messages are drawn in list order. The role is compared exactly with "user"; every other
    // role, including "assistant", gets the second container colour.
    NativeSectionCard(
        title = "聊天消息区",
        eyebrow = "建议向客服中心等页面沿用 role/content 上下文消息流",
    ) {
        // The screen passes a snapshot state list, so adding a message recomposes this card.
        messages.forEach { message ->
            val isUser = message.role == "user"
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = if (isUser) Color(0xFF361481) else Color(0xFF2A362F))
            ) {
                // Both roles use the same text colour; only the container colour differs.
                Text(
                    text = message.content,
                    modifier = Modifier.padding(14.dp),
                    color = Color(0xFFC62CF4),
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
    // Composer of the support screen: a multi-line draft field with send and clear buttons,
    // writing to the draft holder and message list the caller owns.
    NativeSectionCard(
        title = "输入与发送",
        eyebrow = "后续接自然语言理解后，只需要替换入口和上下文，不必重写页面",
    ) {
        // minLines comes from nativeAdaptiveSpec(), so the field's starting height follows that
        // spec rather than a fixed value.
        OutlinedTextField(
            value = draftState.value,
            onValueChange = { draftState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("输入文字...") },
            singleLine = false,
            minLines = nativeAdaptiveSpec().textAreaMinLines,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().horizontalSpacing)) {
            // Send trims the draft first; a draft of only whitespace adds nothing and is left
            // unchanged.
            Button(
                onClick = {
                    val text = draftState.value.trim()
                    if (text.isNotEmpty()) {
                        // The user message is added before the reply, so the reply follows it in
                        // the list.
                        messages.add(NativeChatContextMessage(role = "user", content = text))
                        messages.add(buildProfileChatReply(text))
                        // The draft is cleared only after both messages were added.
                        draftState.value = ""
                    }
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("发送")
            }
            // Clearing touches only the draft, never the message list.
            OutlinedButton(onClick = { draftState.value = "" }, modifier = Modifier.weight(1f)) {
                Text("清空")
            }
        }
    }
}

// Pieces of a chip-and-bubble layout of the support chat: shortcut chips, the conversation card and
// the message composer. NativeMyServiceScreen uses shortcutsCard, messagesItem and inputItem.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.NativeMyServiceShortcutChips(onNavigate: (GuardDestination) -> Unit) {
    // Three chips, each with a fixed pair of gradient colours and a trailing click lambda that
    // navigates directly.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        NativeActionChip("账号管理", Icons.Outlined.Person, listOf(Color(0xFF8FCBFF), Color(0xFF4DA4FF))) { onNavigate(GuardDestination.MyAccount) }
        NativeActionChip("隐私中心", Icons.Outlined.PrivacyTip, listOf(Color(0xFFDAD9FF), Color(0xFF8E89FF))) { onNavigate(GuardDestination.PrivacyCenter) }
        NativeActionChip("紧急联系人", Icons.Outlined.WarningAmber, listOf(Color(0xFFFFD37D), Color(0xFFFFA650))) { onNavigate(GuardDestination.EmergencyContact) }
    }
}

@Composable
private fun LazyItemScope.NativeMyServiceConversationCard(messages: SnapshotStateList<NativeChatContextMessage>) {
    // Each message becomes a NativeChatBubble that receives the raw role string.
    NativeSectionCard(title = "会话") {
        messages.forEach { message ->
            NativeChatBubble(
                role = message.role,
                content = message.content,
            )
        }
    }
}

// Message composer: a draft text field and a send button.
@Composable
private fun LazyItemScope.NativeMyServiceComposer(
    draftState: MutableState<String>,
    messages: SnapshotStateList<NativeChatContextMessage>,
) {
    NativeSectionCard(title = "发送消息") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The field is controlled: its value comes from draftState through
            // nativeMyServiceDraft, and edits go back through onValueChange, so the
            // field keeps no text of its own.
            val draft = nativeMyServiceDraft(draftState)
            OutlinedTextField(
                value = draft,
                onValueChange = { setNativeMyServiceDraft(draftState, it) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("请输入消息") },
                shape = RoundedCornerShape(20.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color(0xFFF7F8FA),
                    unfocusedContainerColor = Color(0xFFF7F8FA),
                ),
            )
            // The click handler gets both the message list and the draft holder, and the button
            // content is also built from draftState.
            IconButton(
                onClick = {
                    val text = nativeMyServiceDraft(draftState).trim()
                    if (text.isEmpty()) return@IconButton
                    messages.add(NativeChatContextMessage("user", text))
                    messages.add(buildProfileChatReply(text))
                    setNativeMyServiceDraft(draftState, "")
                },
            ) {
                // The tint follows the draft read at composition time; the button itself stays
                // enabled, and an empty draft is rejected inside onClick.
                Icon(
                    Icons.Outlined.Send,
                    contentDescription = "发送",
                    tint = if (draft.trim().isEmpty()) Color(0xFFB8BCC6) else Color(0xFF0386FD),
                )
            }
        }
    }
}

/**
 * Support chat screen with navigation shortcuts. Its state is the draft text, the message list and
 * a clock value that ticks once a minute for the header line; the draft reaches inputItem through
 * a MutableState adapter over the local delegated var.
 */
@Composable
fun NativeMyServiceScreen(
    onNavigate: (GuardDestination) -> Unit,
    onBack: () -> Unit,
) {
    var draft by remember { mutableStateOf("") }
    // Remembered so one formatter serves every tick; the pattern gives a 24-hour hour and minute
    // in the China locale.
    val timeFormatter = remember { SimpleDateFormat("HH:mm", Locale.CHINA) }
    var deviceNowMillis by remember { mutableStateOf(System.currentTimeMillis()) }

    // The loop runs until the screen leaves composition, which cancels the effect. Ticks are 60 s
    // apart from entry, not aligned to the minute: opened at 10:00:50, the label shows 10:00 until
    // the tick at 10:01:50, so it can trail the clock by almost a minute.
    LaunchedEffect(Unit) {
        while (true) {
            deviceNowMillis = System.currentTimeMillis()
            delay(60_000L)
        }
    }

    // Keyed on the tick, so the string is formatted once per tick and not on every recomposition.
    val deviceTimeLabel = remember(deviceNowMillis) { timeFormatter.format(Date(deviceNowMillis)) }
    val scope = rememberCoroutineScope()

    // The greeting is the only starting message; the list lives in remembered state and starts
    // over when the screen leaves composition.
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
                    Text("当前设备时间 ${deviceTimeLabel}，可咨询账号、设备、评估和隐私相关问题。", color = NativeTextSubtle, fontSize = nativeAdaptiveSpec().bodySize, lineHeight = 20.sp)
                }
            }
            item {
                NativeSectionCard(
                    title = "快捷入口",
                ) {
                    // Passes the card's ColumnScope receiver as the scope argument.
                    shortcutsCard(onNavigate, this)
                }
            }
            item {
                // messages is the snapshot list, so sends from inputItem recompose this item.
                messagesItem(messages, this)
            }
            item {
                // Exposes the delegated draft text as a MutableState for the input section.
                inputItem(draftState = object : MutableState<String> {
                    // Reads and writes go to the delegated draft var, so the text field and this
                    // screen share one value.
                    override var value: String
                        get() = draft
                        set(value) {
                            draft = value
                        }

                    // component1 and component2 allow destructuring as val (text, setText) =
                    // state, with the setter writing the same var.
                    override fun component1(): String = draft

                    override fun component2(): (String) -> Unit = { draft = it }
                }, messages = messages, scope = this)
            }
        }
    }
}

/**
 * Overload with only onBack: a dark chat with a fixed reply written inline and a list of preset
 * questions. Draft and messages are remembered holders, read and written through the helpers
 * below.
 */
@Composable
fun NativeMyServiceScreen(onBack: () -> Unit) {
    val draft = remember { mutableStateOf("") }
    val messages = remember {
        mutableStateListOf(
            NativeChatContextMessage(
                "assistant",
                "您好，这里是高原智卫的人工/在线客服入口。当前原生版先保留页面承接，后续我再把更细的问题分流按钮补上。",
            ),
        )
    }

    // Read once per composition and used for the field value, the send button's enabled state and
    // its tint, so all three agree within a frame.
    val currentDraft = nativeMyServiceDraft(draft)
    NativePageFrame(
        title = "联系客服",
        subtitle = "原生客服页",
        onBack = onBack,
    ) {
        NativeSectionCard(title = "会话", subtitle = null) {
            messages.forEach { message ->
                val isUser = message.role == "user"
                // Bubble and text colours follow the role; any role other than "user" is drawn as
                // the service side.
                val bubbleColor = if (isUser) Color(0xFF243042) else Color(0xFF0F1620)
                val textColor = if (isUser) Color.White else Color(0xFFCBD5E1)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(bubbleColor, RoundedCornerShape(16.dp))
                        .padding(14.dp),
                ) {
                    // Each bubble prefixes the text with a speaker label chosen by the same role
                    // check.
                    Text(
                        text = "${if (isUser) "我" else "客服"}：${message.content}",
                        color = textColor,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
            Divider(color = Color(0xFF1A2028))
            // The field starts at three lines and grows up to five.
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
                        // The button is disabled for an empty or blank draft, and onClick checks
                        // the trimmed text again before adding anything.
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
        // Tapping a preset question replaces the draft with it; nothing is sent until the send
        // button is pressed.
        NativeSectionCard(title = "常见问题", subtitle = null) {
            nativeMyServicePrompts().forEachIndexed { index, prompt ->
                NativeListRow(
                    title = prompt,
                    subtitle = "点一下直接带入会话",
                    onClick = { setNativeMyServiceDraft(draft, prompt) },
                    value = "",
                    icon = Icons.Outlined.Chat,
                )
                // nativeMyServicePrompts() builds a new list on every call; with four prompts
                // lastIndex is 3, so dividers follow only the first three rows.
                if (index != nativeMyServicePrompts().lastIndex) {
                    NativeRowDivider()
                }
            }
        }
    }
}

// Both support chat screens answer every sent text with this same fixed reply.
private fun buildProfileChatReply(text: String): NativeChatContextMessage =
    NativeChatContextMessage("assistant", "已收到。当前原生客服页优先把入口打通：账号问题去“账号管理”，隐私问题去“隐私中心”，紧急通知链去“紧急联系人”。")

private fun nativeMyServiceDraft(draft: MutableState<String>): String = draft.value

private fun setNativeMyServiceDraft(draft: MutableState<String>, value: String) {
    draft.value = value
}

/**
 * Four preset questions, shown in this order.
 */
private fun nativeMyServicePrompts(): List<String> = listOf(
    "为什么今天建议短时吸氧一次？",
    "冲峰前 24 小时最关键的准备？",
    "健康档案里哪些项目还没补齐？",
    "怎样联系家属让他们更省心？",
)

/**
 * Agreement reader: a list of all entries and a card showing the selected one. The selection is
 * kept as the entry title in remembered state.
 */
@Composable
fun NativeMyAgreementsScreen(onBack: () -> Unit) {
    // Starts on the first entry; leaving and re-entering the screen starts there again.
    val selectedTitle = remember { mutableStateOf(AGREEMENT_ITEMS.first().title) }
    NativePageFrame(
        title = "协议与公告",
        subtitle = "原生列表承接旧版协议清单，详情内容保持页内可读。",
        onBack = onBack,
    ) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().verticalSpacing), modifier = Modifier.fillMaxWidth()) {
            item {
                NativeSectionCard(title = "协议清单") {
                    // A row reads "当前" when its title equals the selection and "切换" otherwise;
                    // tapping stores that title, which recomposes both items.
                    AGREEMENT_ITEMS.forEachIndexed { index, item ->
                        NativeListRow(
                            title = item.title,
                            value = if (nativeMyAgreementsActiveTitle(selectedTitle) == item.title) "当前" else "切换",
                            icon = Icons.Outlined.Description,
                            onClick = { setNativeMyAgreementsActiveTitle(selectedTitle, item.title) },
                        )
                        if (index != AGREEMENT_ITEMS.lastIndex) {
                            NativeRowDivider()
                        }
                    }
                }
            }
            item {
                // first { } throws when no title matches; the selection only ever holds titles
                // taken from AGREEMENT_ITEMS, so a match exists. With duplicate titles, the first
                // match's content would show.
                val active = AGREEMENT_ITEMS.first { it.title == nativeMyAgreementsActiveTitle(selectedTitle) }
                NativeSectionCard(title = active.title) {
                    Text(
                        text = active.content,
                        color = NativeTextSubtle,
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
    // Static about page; the version text is a fixed string in the card body.
    NativeSimplePage(
        title = "关于",
        subtitle = "承接应用介绍、版本信息和产品说明页。",
        onBack = onBack,
        cardTitle = "应用信息",
        cardBody = "高原智卫原生版\n版本 1.0\n提供高原健康守护、评估、安全建议和紧急辅助。",
        note = "这里保留应用版本、更新日志和联系方式入口说明。",
    )
}

/**
 * Health details for blood oxygen or heart rate. The current values come from the store's
 * dashboard overview, while the trend, summary, bands and recent records come from fetched trend
 * points after five-minute aggregation. Changing the metric or range chip writes a holder that
 * keys the second effect, which restarts and reloads.
 */
@Composable
fun NativeHealthDetailsScreen(
    sessionStore: GuardSessionStore,
    onBack: () -> Unit,
) {
    // Holds "spo2" or "heart_rate"; every branch below tests only for "heart_rate", so any other
    // value is treated as blood oxygen.
    val selectedMetric = remember { mutableStateOf("spo2") }
    // One of "day", "week" or "month", sent to fetchHealthTrends as the period.
    val timeRange = remember { mutableStateOf("day") }
    // Placeholder response with a count of 0 until the first fetch finishes.
    val trendResponse = remember { mutableStateOf(NativeHealthTrendResponse("spo2", "day", 0)) }
    val loadMessage = remember { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows the loading text, not the empty message.
    val isLoading = remember { mutableStateOf(true) }

    // On failure this only sets loadMessage; the keyed effect below also refreshes the overview
    // and then sets loadMessage for its own outcome.
    LaunchedEffect(Unit) {
        runCatching { sessionStore.refreshDashboardOverview() }
            .onFailure { loadMessage.value = it.message ?: "健康详情同步失败" }
    }

    // Reloads the overview and the trend whenever the metric or the time range changes.
    LaunchedEffect(selectedMetric.value, timeRange.value) {
        // Set before the requests so the trend card switches to its loading text while they run.
        isLoading.value = true
        // Overview first, then trends; an overview failure skips the trend fetch and goes straight
        // to the failure branch.
        runCatching {
            sessionStore.refreshDashboardOverview()
            sessionStore.fetchHealthTrends(
                metric = selectedMetric.value,
                period = timeRange.value,
            )
        }.onSuccess {
            // Raw points are bucketed before anything reads them, so chart, summary and records
            // all use five-minute averages.
            val response = aggregateHealthTrendResponse(it)
            trendResponse.value = response
            // Yields a message only for an empty result and null otherwise, which clears an error
            // left by an earlier attempt.
            loadMessage.value = response.points.takeIf { it.isEmpty() }?.let { "暂无可展示趋势" }
        }.onFailure {
            // On failure the response is replaced by a new count-0 response for the current metric
            // and range.
            trendResponse.value = NativeHealthTrendResponse(selectedMetric.value, timeRange.value, 0)
            loadMessage.value = it.message ?: "趋势数据暂不可用"
        }
        // Cleared in both outcomes, after the response and message were set.
        isLoading.value = false
    }

    val health = sessionStore.dashboardOverview.health
    val metricValue = selectedMetric.value
    // The companion value is always the other of the two metrics, so both appear side by side.
    val currentValue = if (metricValue == "heart_rate") health.heartRate else health.spo2
    val companionValue = if (metricValue == "heart_rate") health.spo2 else health.heartRate
    val metricLabel = if (metricValue == "heart_rate") "心率" else "血氧饱和度"
    val unitLabel = if (metricValue == "heart_rate") "bpm" else "%"
    val companionLabel = if (metricValue == "heart_rate") "血氧饱和度" else "心率"
    val companionUnitLabel = if (metricValue == "heart_rate") "%" else "bpm"
    // The tone grades the overview value, not a trend point.
    val tone = resolveNativeHealthTone(metricValue, currentValue)
    // Null when there are no points; trendLabel then falls back to its no-trend text.
    val trendSummary = summarizeNativeHealthTrend(trendResponse.value.points)
    // Example: rounded points 92, 94, 95 give delta 3 and "较起点 +3"; 95 then 91 gives -4 and "较起点
    // -4", the minus sign coming from the number itself.
    val trendLabel = trendSummary?.delta?.let { delta ->
        when {
            delta == 0 -> "持平"
            delta > 0 -> "较起点 +$delta"
            else -> "较起点 $delta"
        }
    } ?: "暂无趋势"
    // Recomputed only when the metric or the points list changes.
    val distribution = remember(metricValue, trendResponse.value.points) {
        buildNativeDistribution(
            metricValue,
            trendResponse.value.points.map { point -> point.value.roundToInt() },
        )
    }
    // Points are in ascending time order after aggregation, so this keeps the newest four and
    // lists them newest first: buckets 10:00 to 10:20 give 10:20, 10:15, 10:10, 10:05.
    val recentRecords = trendResponse.value.points.takeLast(4).reversed()

    NativePageFrame(
        title = "健康详情",
        subtitle = "原生页按 web 的生命体征详情结构展示当前值、趋势、分布和最近记录。",
        onBack = onBack,
    ) {
        // Receives finished values plus the holders, so the chips inside can change the selection.
        renderHealthDetailsContent(
            metricLabel = metricLabel,
            currentValue = currentValue,
            unitLabel = unitLabel,
            tone = tone,
            snapshot = trendSummary,
            trendLabel = trendLabel,
            companionLabel = companionLabel,
            companionValue = companionValue,
            companionUnitLabel = companionUnitLabel,
            distribution = distribution,
            recentRecords = recentRecords,
            selectedMetric = selectedMetric,
            trendResponse = trendResponse,
            timeRange = timeRange,
            isLoading = isLoading,
            loadMessage = loadMessage,
        )
    }

}

// Body of the health details screen: the metric hero card, the metric and range switch, the
// trend card and the recent records, in one lazy list.
@Composable
private fun renderHealthDetailsContent(
    metricLabel: String,
    currentValue: Int?,
    unitLabel: String,
    tone: NativeHealthTone,
    snapshot: NativeTrendSnapshot?,
    trendLabel: String,
    companionLabel: String,
    companionValue: Int?,
    companionUnitLabel: String,
    distribution: List<NativeDistributionBand>,
    recentRecords: List<NativeHealthTrendPoint>,
    selectedMetric: MutableState<String>,
    trendResponse: MutableState<NativeHealthTrendResponse>,
    timeRange: MutableState<String>,
    isLoading: MutableState<Boolean>,
    loadMessage: MutableState<String?>,
) {
    // Item groups in order: hero card, switch card, trend card, recent records; the switch and
    // records helpers add their own items to this list.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().verticalSpacing),
    ) {
        item {
            // Positional arguments follow the card's parameter order: metric, tone, label, value,
            // unit, summary, trend label, response.
            NativeHealthMetricSectionCard(selectedMetric.value, tone, metricLabel, currentValue, unitLabel, snapshot, trendLabel, trendResponse.value)
        }
        healthMetricSwitchItem(selectedMetric, timeRange, metricLabel, currentValue, companionLabel, companionValue, companionUnitLabel)
        // Trend section of the selected metric.
        item {
            NativeSectionCard(
                title = "${metricLabel}趋势",
                subtitle = "横轴按 5 分钟聚合，自动合并同一时间片内的重复采样点。",
            ) {
                // The trend content gets the holders rather than their values, so it reads loading
                // state and points at composition time.
                nativeHealthDetailsSectionContent(distribution, isLoading, trendResponse, loadMessage, snapshot, selectedMetric)
            }
        }
        recentRecordsItem(recentRecords, unitLabel, selectedMetric, loadMessage, trendResponse)
    }
}

// Section card of the health details screen: current value with unit and tone badge,
// followed by the update time, average and trend tiles.
@Composable
private inline fun NativeHealthMetricSectionCard(
    selectedMetric: String,
    tone: NativeHealthTone,
    label: String,
    value: Int?,
    unit: String,
    summary: NativeTrendSnapshot?,
    trendLabel: String,
    trend: NativeHealthTrendResponse
) {
    NativeSectionCard {
        val isHeartRate = selectedMetric == "heart_rate"
        // Background gradient, number colour and the average tile's label all switch on the same
        // heart-rate check.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(
                    Brush.linearGradient(
                        if (isHeartRate) listOf(Color(0xFFFFF0EC), Color.White)
                        else listOf(Color(0xFFEAF4FF), Color.White)
                    )
                )
                .padding(16.dp),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(label, color = Color(0xFF243649), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A null value shows "--", and the tone helper grades null as not synced.
                    Text(
                        value?.toString() ?: "--",
                        color = Color(if (isHeartRate) 0xFFEF5642 else 0xFF24A646),
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(unit, modifier = Modifier.padding(bottom = 4.dp), color = Color(0xFF8F919A), fontSize = 14.sp)
                }
            }
            // Capsule badge: the large corner radius rounds the ends fully; text and background
            // colours come from the tone.
            Text(
                tone.label,
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(tone.background).padding(horizontal = 10.dp, vertical = 6.dp),
                color = tone.color,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Time of the latest trend point, or a "pending sync" placeholder
            val updatedAt = trend.points.lastOrNull()?.let { point ->
                parseNativeHealthEpochMillis(point.recordedAt)?.let { ms -> formatNativeHealthTime(ms, "HH:mm") } ?: "待同步"
            } ?: "待同步"
            NativeMetricTile("更新时间", updatedAt, Modifier.weight(1f))
            // The average is the truncated integer mean from the trend summary, not the overview
            // value.
            NativeMetricTile(
                if (isHeartRate) "平均心率" else "平均血氧",
                summary?.average?.toString() ?: "--",
                Modifier.weight(1f)
            )
            NativeMetricTile("趋势变化", trendLabel, Modifier.weight(1f))
        }
    }
}

// Metric and time range switch, followed by the current value and its companion value.
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.healthMetricSwitchItem(
    selectedMetric: MutableState<String>,
    timeRange: MutableState<String>,
    metricLabel: String,
    currentValue: Int?,
    companionLabel: String,
    companionValue: Int?,
    companionUnitLabel: String,
) {
    item {
        NativeSectionCard(title = "指标切换", subtitle = "与 web 一致，可切换血氧 / 心率和时间范围。") {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping a chip writes selectedMetric, which keys the screen's trend effect, so
                // the data reloads for the new metric.
                listOf("spo2" to "血氧", "heart_rate" to "心率").forEach { (metricValue, metricTitle) ->
                    NativeSelectableChip(
                        label = metricTitle,
                        selected = selectedMetric.value == metricValue,
                        onClick = { selectedMetric.value = metricValue },
                    )
                }
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Range chips work the same way through timeRange.
                listOf("day" to "24小时", "week" to "本周", "month" to "本月").forEach { (value, label) ->
                    NativeSelectableChip(
                        label = label,
                        selected = timeRange.value == value,
                        onClick = { timeRange.value = value },
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The main tile shows the bare number; the companion tile appends its unit.
                NativeMetricTile(
                    title = metricLabel,
                    value = currentValue?.toString() ?: "--",
                    modifier = Modifier.weight(1f),
                    gradientColors = if (selectedMetric.value == "heart_rate") {
                        listOf(Color(0xFFFFF0EC), Color(0xFFFFFAF8))
                    } else {
                        listOf(Color(0xFFEAF4FF), Color(0xFFF7FAFF))
                    },
                )
                NativeMetricTile(
                    title = companionLabel,
                    value = companionValue?.let { "$it $companionUnitLabel" } ?: "--",
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

// Section card content of the native health details screen: loading state, empty state,
// or the trend range tiles, bar chart, time labels and the distribution list.
@Composable
private fun ColumnScope.nativeHealthDetailsSectionContent(
    distribution: List<NativeDistributionBand>,
    isLoading: MutableState<Boolean>,
    trendResponse: MutableState<NativeHealthTrendResponse>,
    loadMessage: MutableState<String?>,
    trendSummary: NativeTrendSnapshot?,
    selectedMetric: MutableState<String>
) {
    // Branches are checked in order: while loading, the loading text replaces the chart even when
    // older points exist; then an empty point list; only then the chart.
    when {
        isLoading.value -> {
            Text(
                text = "正在同步趋势数据…",
                fontSize = 13.sp,
                color = Color(0xFF8F919A),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFF7FAFD))
                    .padding(horizontal = 16.dp, vertical = 18.dp)
            )
        }

        trendResponse.value.points.isEmpty() -> {
            // Shows the stored message, or a default empty notice when none is set.
            Text(
                text = loadMessage.value ?: "暂无可展示趋势",
                fontSize = 13.sp,
                color = Color(0xFF8F919A),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFF7FAFD))
                    .padding(horizontal = 16.dp, vertical = 18.dp)
            )
        }

        else -> {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The range tiles show the rounded min and max from the summary.
                NativeMetricTile("区间下沿", trendSummary?.min?.toString() ?: "--", Modifier.weight(1f))
                NativeMetricTile("区间上沿", trendSummary?.max?.toString() ?: "--", Modifier.weight(1f))
            }

            // 144 dp minus 12 dp of padding at top and bottom leaves 120 dp, the largest height
            // nativeHealthBarHeight returns, so the tallest bar fills the inner height exactly.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(144.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFF7FAFD))
                    .padding(horizontal = 10.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Shows at most the last twelve points; each bar has weight 1f, so fewer points
                // give wider bars.
                trendResponse.value.points.takeLast(12).forEach { point ->
                    val barHeight = nativeHealthBarHeight(selectedMetric.value, point.value.roundToInt())
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(barHeight.dp)
                            .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                            .background(
                                Brush.verticalGradient(
                                    colors = if (selectedMetric.value == "heart_rate") {
                                        listOf(Color(0xFFFF9B86), Color(0xFFEF5642))
                                    } else {
                                        listOf(Color(0xFF6AAEFF), Color(0xFF0D89FF))
                                    }
                                )
                            )
                    )
                }
            }

            // Axis labels come from the last three points only, skipping any whose time cannot be
            // parsed, and SpaceBetween spreads them across the full width rather than under
            // particular bars.
            val axisLabels = trendResponse.value.points
                .takeLast(3)
                .mapNotNull { point ->
                    parseNativeHealthEpochMillis(point.recordedAt)?.let { formatNativeHealthTime(it, "HH:mm") }
                }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                axisLabels.forEach {
                    Text(text = it, fontSize = 10.sp, color = Color(0xFF8F919A))
                }
            }

            // Band rows appear only when values existed; bands with a zero count are still listed.
            if (distribution.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    distribution.forEach { item ->
                        NativeDistributionRow(item = item)
                    }
                }
            }
        }
    }
}

// Recent records card of the health details list; shows the load message while no trend points exist.
private fun LazyListScope.recentRecordsItem(
    recentRecords: List<NativeHealthTrendPoint>,
    unitLabel: String,
    selectedMetric: MutableState<String>,
    loadMessage: MutableState<String?>,
    trendResponse: MutableState<NativeHealthTrendResponse>
) {
    item {
        NativeSectionCard(
            title = "最近记录",
            subtitle = "保留最近同步的生命体征记录。"
        ) {
            if (recentRecords.isEmpty()) {
                Text(
                    text = "暂无最近记录",
                    color = Color(0xFF8F919A),
                    fontSize = 13.sp
                )
            } else {
                recentRecords.forEachIndexed { index, point ->
                    val roundedValue = point.value.roundToInt()
                    val tone = resolveNativeHealthTone(selectedMetric.value, roundedValue)
                    // The row title is the local time of the bucket, or a fixed fallback when its
                    // stored time cannot be parsed.
                    NativeListRow(
                        title = parseNativeHealthEpochMillis(point.recordedAt)?.let { epoch ->
                            formatNativeHealthTime(epoch, "HH:mm")
                        } ?: "记录",
                        subtitle = "$roundedValue $unitLabel",
                        value = tone.label,
                        icon = Icons.Outlined.HealthAndSafety
                    )
                    if (index != recentRecords.lastIndex) {
                        NativeRowDivider()
                    }
                }
            }
            // The red message shows only with no trend points, so it never sits beside real
            // records; with no points, the empty-records text and this message can show together.
            loadMessage.value
                ?.takeIf { trendResponse.value.points.isEmpty() }
                ?.let { message ->
                    Text(
                        text = message,
                        color = NativeRed,
                        fontSize = 12.sp
                    )
                }
        }
    }
}

@Composable
private fun NativeDistributionRow(item: NativeDistributionBand) {
    // The percent becomes a 0..1 fraction, clamped: 25 gives 0.25.
    val progress = (item.percent.toFloat() / 100f).coerceIn(0f, 1f)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = item.label,
                modifier = Modifier.weight(1f),
                color = Color(0xFF627388),
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "${item.count} 次  ${item.percent}%",
                color = Color(0xFF627388),
                fontSize = 11.sp
            )
        }
        // BoxWithConstraints exposes maxWidth so the filled bar can be capped at the track width.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color(0xFFE9F0F8))
        ) {
            // fillMaxWidth(progress) draws the bar at that share of the track: a 200 dp track at
            // 25 percent gives a 50 dp bar.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(progress)
                    .widthIn(max = maxWidth)
                    .clip(RoundedCornerShape(999.dp))
                    .background(item.color)
            )
        }
    }
}

// Heart rate is graded by upper bounds, any other metric by lower bounds.
private fun resolveNativeHealthTone(metric: String, value: Int?): NativeHealthTone {
    // The first matching branch wins, so each threshold applies only after the ones above failed.
    // Heart rate: 82 gives "稳定", 83 "观察", 100 "偏高", 111 "告警". Other metrics: 95 gives "稳定", 94
    // "观察", 90 "偏低", 89 "告警". A null value gets the not-synced tone before any metric check.
    return when {
        value == null -> NativeHealthTone("未同步", Color(0xFF8F919A), Color(0xFFF3F6FA))
        metric == "heart_rate" && value <= 82 -> NativeHealthTone("稳定", Color(0xFF24A646), Color(0xFFEAF7EE))
        metric == "heart_rate" && value <= 95 -> NativeHealthTone("观察", Color(0xFF2E8BFF), Color(0xFFEAF3FF))
        metric == "heart_rate" && value <= 110 -> NativeHealthTone("偏高", Color(0xFFD78A1B), Color(0xFFFFF3E2))
        metric == "heart_rate" -> NativeHealthTone("告警", Color(0xFFD84F45), Color(0xFFFFE9E6))
        value >= 95 -> NativeHealthTone("稳定", Color(0xFF24A646), Color(0xFFEAF7EE))
        value >= 93 -> NativeHealthTone("观察", Color(0xFF2E8BFF), Color(0xFFEAF3FF))
        value >= 90 -> NativeHealthTone("偏低", Color(0xFFD78A1B), Color(0xFFFFF3E2))
        else -> NativeHealthTone("告警", Color(0xFFD84F45), Color(0xFFFFE9E6))
    }
}

// Averages the trend points into five-minute buckets and rebuilds the summary from them.
private fun aggregateHealthTrendResponse(
    response: NativeHealthTrendResponse,
): NativeHealthTrendResponse {
    // Five minutes, 300,000 ms.
    val bucketSizeMillis = 5 * 60_000L
    // A linked map keeps buckets in insertion order; because points are sorted first, buckets come
    // out in ascending time.
    val grouped = linkedMapOf<Long, MutableList<Double>>()
    // Unparseable times sort to the end as Long.MAX_VALUE and are then dropped in the loop, so
    // they never form a bucket.
    response.points
        .sortedBy { parseNativeHealthEpochMillis(it.recordedAt) ?: Long.MAX_VALUE }
        .forEach { point ->
            val epochMillis = parseNativeHealthEpochMillis(point.recordedAt) ?: return@forEach
            // Integer division floors to the bucket start: 1,000,123,456 ms holds 3,333 whole
            // buckets of 300,000, so the start is 999,900,000.
            val bucketStart = (epochMillis / bucketSizeMillis) * bucketSizeMillis
            grouped.getOrPut(bucketStart) { mutableListOf() }.add(point.value)
        }

    // Each bucket becomes one point whose recordedAt is the bucket start as an ISO-8601 UTC
    // string, which parseNativeHealthEpochMillis reads back with Instant.parse.
    val points = grouped.entries.map { (bucketStart, values) ->
        NativeHealthTrendPoint(
            recordedAt = Instant.ofEpochMilli(bucketStart).toString(),
            value = values.average(),
        )
    }
    val roundedValues = points.map { it.value.roundToInt() }
    // Null when no point had a parseable time; count then becomes 0.
    val summary = if (roundedValues.isEmpty()) {
        null
    } else {
        // Built from the unrounded bucket averages, so avg is the mean of buckets, not of raw
        // samples: buckets [90, 92, 94] and [96] average 92 and 96, giving avg 94, while the raw
        // mean would be 93.
        NativeHealthTrendSummary(
            latest = points.last().value,
            avg = points.map { it.value }.average(),
            min = points.minOf { it.value },
            max = points.maxOf { it.value },
        )
    }

    // copy keeps the response's other fields and replaces count, points and summary, so count
    // becomes the number of buckets rather than raw samples.
    return response.copy(count = points.size, points = points, summary = summary)
}

private fun summarizeNativeHealthTrend(points: List<NativeHealthTrendPoint>): NativeTrendSnapshot? {
    // No points gives null, which callers show as "--" or the no-trend label.
    if (points.isEmpty()) {
        return null
    }
    // Values are rounded first, so min, max, average and delta are whole numbers.
    val values = points.map { it.value.roundToInt() }
    // The average truncates: 92 and 93 give 92.5, then 92. Delta is last minus first in time
    // order: 95, 93, 91 gives -4.
    return NativeTrendSnapshot(
        min = values.minOrNull() ?: return null,
        max = values.maxOrNull() ?: return null,
        average = values.average().toInt(),
        delta = (values.lastOrNull() ?: 0) - (values.firstOrNull() ?: 0),
    )
}

private fun buildNativeDistribution(metric: String, values: List<Int>): List<NativeDistributionBand> {
    // No values means no bands at all, rather than four empty ones.
    if (values.isEmpty()) {
        return emptyList()
    }
    // Fixed closed ranges per metric; a value outside all four counts in none, so the percents can
    // sum below 100. Blood oxygen 99, 95, 92, 85: 95 lands in 95-98 and 92 in 91-92, each 25
    // percent, while 99 and 85 land in no band.
    val ranges = if (metric == "heart_rate") {
        listOf(
            Triple("68-74", 68..74, Color(0xFF2E8BFF)),
            Triple("75-82", 75..82, Color(0xFF24A646)),
            Triple("83-96", 83..96, Color(0xFFD78A1B)),
            Triple("97-120", 97..120, Color(0xFFD84F45)),
        )
    } else {
        listOf(
            Triple("88-90", 88..90, Color(0xFFD84F45)),
            Triple("91-92", 91..92, Color(0xFFD78A1B)),
            Triple("93-94", 93..94, Color(0xFF2E8BFF)),
            Triple("95-98", 95..98, Color(0xFF24A646)),
        )
    }
    return ranges.map { (label, range, color) ->
        val count = values.count { it in range }
        // The percent truncates toward zero: 1 of 3 values gives 33.
        NativeDistributionBand(
            label = label,
            count = count,
            percent = ((count.toDouble() / values.size.toDouble()) * 100).toInt().coerceIn(0, 100),
            color = color,
        )
    }
}

private fun nativeHealthBarHeight(metric: String, value: Int): Int {
    // Heart rate: value minus 60, at least 4, times 2, clamped to 18..120, so 72 gives 24, 60
    // gives 8 and then 18, and 130 gives 140 and then 120. Other metrics: value minus 84, at least
    // 3, times 7, same clamp, so 95 gives 77, 84 gives 21, and 102 gives 126 and then 120.
    return if (metric == "heart_rate") {
        ((value - 60).coerceAtLeast(4) * 2).coerceIn(18, 120)
    } else {
        ((value - 84).coerceAtLeast(3) * 7).coerceIn(18, 120)
    }
}

private fun parseNativeHealthEpochMillis(raw: String?): Long? {
    // Null or blank input returns null without trying to parse.
    if (raw.isNullOrBlank()) {
        return null
    }
    // Instant.parse takes UTC instants ending in Z, such as the bucket strings; strings with an
    // explicit offset such as +08:00 fall back to OffsetDateTime.parse; anything else gives null.
    return runCatching { Instant.parse(raw).toEpochMilli() }
        .getOrElse { runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull() }
}

private fun formatNativeHealthTime(epochMillis: Long, pattern: String): String {
    // Formats in the device's default zone, so the same stored instant shows different clock times
    // on devices set to different zones. A new formatter is built on every call.
    return DateTimeFormatter.ofPattern(pattern)
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(epochMillis))
}

@Composable
private fun NativeSelectableChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Both states use a Brush so one background call covers them; the unselected brush repeats one
    // colour and so draws flat. clip comes before background and clickable to keep fill and ripple
    // inside the capsule, and padding after clickable makes the padded area part of the touch
    // target.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(
                if (selected) {
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF0D89FF),
                            Color(0xFF6AAEFF),
                        ),
                    )
                } else {
                    Brush.linearGradient(
                        listOf(
                            Color(0xFFF3F6FA),
                            Color(0xFFF3F6FA),
                        ),
                    )
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        color = if (selected) Color.White else Color(0xFF8F919A),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun NativeSleepInsightsScreen(onBack: () -> Unit) {
    // Static sleep summary; every figure is a fixed string in the card body.
    NativeSimplePage(
        title = "睡眠洞察",
        subtitle = "对应睡眠分析页。",
        onBack = onBack,
        cardTitle = "昨夜睡眠",
        cardBody = "总时长 6h 35m\n深睡 1h 42m\n中断 3 次\n夜间血氧最低 89%",
        note = "当前页保留睡眠摘要与关键指标展示。",
    )
}

@Composable
fun NativeEmergencyContactScreen(onBack: () -> Unit) {
    NativePageFrame(title = "紧急联系人", subtitle = "对应联系人管理页，保留列表与同步状态。", onBack = onBack) {
        pageBodyContent()
    }
}

/**
 * Notification switches. Settings start from the store's cached state so the switches show at
 * once, then one refresh on entry replaces them; every changeable switch goes through
 * updateSetting with one key.
 */
@Composable
fun NativeNotificationsScreen(
    sessionStore: GuardSessionStore,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Seeded from the store's cached state so the switches have a position before the refresh
    // returns.
    val settings = remember { mutableStateOf(sessionStore.settingsState) }
    val statusMessage = remember { mutableStateOf<String?>(null) }

    // Refresh the cached settings from the store once on entry.
    LaunchedEffect(Unit) {
        // refreshSettings returns the new settings, which replace the local copy.
        runCatching { sessionStore.refreshSettings() }
            .onSuccess { settings.value = it }
            .onFailure { statusMessage.value = it.message ?: "加载设置失败" }
    }

    NativePageFrame(title = "通知管理", subtitle = "对照旧版 NotificationSettings 的分组开关结构迁到原生。", onBack = onBack) {
        // Read once and reused for the list spacing.
        val spec = nativeAdaptiveSpec()
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spec.verticalSpacing),
        ) {
            item {
                NativeSectionCard("安全与预警") {
                    EmergencyNotificationToggles(scope, sessionStore, settings, statusMessage)
                }
            }
            item {
                DailyServiceSection(scope, sessionStore, settings, statusMessage)
            }
            // The line appears only while there is a message.
            if (statusMessage.value != null) {
                item {
                    StatusMessageItem(statusMessage)
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.EmergencyNotificationToggles(
    scope: CoroutineScope,
    sessionStore: GuardSessionStore,
    settings: MutableState<NativeSettingsState>,
    statusMessage: MutableState<String?>,
) {
    // Always on and disabled; toggling it has no effect.
    NativeToggleRow("严重缺氧警报", "生命体征异常时强制提醒，不可关闭", checked = true, enabled = false, onCheckedChange = {})
    NativeRowDivider()
    // The row reads the local copy; the trailing lambda is its onCheckedChange.
    NativeToggleRow("引擎状态通知", "供氧调节、设备连接、电量变化提醒", checked = currentSettings(settings).notificationEngine) {
        // The local copy changes first so the switch moves immediately; the request follows.
        setSettings(settings, currentSettings(settings).copy(notificationEngine = it))
        // The key string is what is sent to the store; each row pairs one copy() field with one
        // key.
        updateSetting(scope, sessionStore, settings, statusMessage, "notification_engine", it)
    }
}

@Composable
private fun LazyItemScope.DailyServiceSection(
    scope: CoroutineScope,
    sessionStore: GuardSessionStore,
    settings: MutableState<NativeSettingsState>,
    statusMessage: MutableState<String?>,
) {
    NativeSectionCard("日常服务") {
        // Each row here follows the same pattern: copy one field, then send its key.
        NativeToggleRow("气象突变预警", "温度骤降、强风与紫外线变化提醒", checked = currentSettings(settings).notificationWeather) {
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
private fun LazyItemScope.StatusMessageItem(statusMessage: MutableState<String?>) {
    // The !! relies on this item being added only while the message is non-null; a null message
    // makes the list drop the item on the next composition.
    Text(currentStatusMessage(statusMessage)!!, color = NativeRed, fontSize = 12.sp)
}

// State helpers of the notification rows. The rows set the local copy first, so a switch flips
// at once; after a failed sync it goes back to the last confirmed value and the status message
// reports the error.
private fun currentSettings(settings: MutableState<NativeSettingsState>): NativeSettingsState = settings.value

private fun setSettings(settings: MutableState<NativeSettingsState>, value: NativeSettingsState) {
    settings.value = value
}

private fun currentStatusMessage(statusMessage: MutableState<String?>): String? = statusMessage.value

private fun updateSetting(
    scope: CoroutineScope,
    sessionStore: GuardSessionStore,
    settings: MutableState<NativeSettingsState>,
    statusMessage: MutableState<String?>,
    key: String,
    value: Boolean,
) {
    // Each toggle launches its own request in the screen scope; when several are in flight,
    // whichever finishes last sets settings.
    scope.launch {
        // Only the changed key is sent, as a one-entry map.
        runCatching { sessionStore.updateSettings(mapOf(key to value)) }
            .onSuccess {
                // The store's returned settings replace the local copy, and a successful save
                // clears any earlier error.
                settings.value = it
                statusMessage.value = null
            }
            .onFailure { statusMessage.value = it.message ?: "同步失败" }
            // A failed save puts back the last confirmed settings, so the switch leaves the new position.
            .onFailure { settings.value = sessionStore.settingsState }
    }
}

/**
 * Privacy switches, built like the notification page but with their own helpers: four switches
 * split into a core card and an extension card.
 */
@Composable
fun NativePrivacySettingsScreen(sessionStore: GuardSessionStore, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded from the store's cached state so the switches show before the refresh finishes.
    val settings = remember { mutableStateOf(sessionStore.settingsState) }
    val statusMessage = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // One refresh on entry; success replaces the local copy, failure only sets the status
        // text.
        runCatching { sessionStore.refreshSettings() }
            .onSuccess { settings.value = it }
            .onFailure { statusMessage.value = it.message ?: "加载设置失败" }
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

            // Each helper adds one list item holding its card.
            privacySettingsCoreItem(scope, sessionStore, settings, statusMessage)
            privacySettingsExtensionItem(scope, sessionStore, settings, statusMessage)

            // The status item is added only while a message exists, which the !! inside
            // privacySettingsStatusItem relies on.
            if (statusMessage.value != null) {
                privacySettingsStatusItem(statusMessage)
            }
        }
    }
}

private fun privacySettingsOf(settings: MutableState<NativeSettingsState>): NativeSettingsState = settings.value

private fun setPrivacySettings(settings: MutableState<NativeSettingsState>, value: NativeSettingsState) {
    settings.value = value
}

private fun statusMessageOf(statusMessage: MutableState<String?>): String? = statusMessage.value

private fun updatePrivacySetting(
    scope: CoroutineScope,
    sessionStore: GuardSessionStore,
    settings: MutableState<NativeSettingsState>,
    statusMessage: MutableState<String?>,
    key: String,
    value: Boolean,
) {
    scope.launch {
        // Same flow as updateSetting: one key is sent, the returned settings replace the local
        // copy, and success clears the status text.
        runCatching { sessionStore.updateSettings(mapOf(key to value)) }
            .onSuccess {
                settings.value = it
                statusMessage.value = null
            }
            .onFailure { statusMessage.value = it.message ?: "同步失败" }
            // A failed save puts back the last confirmed settings, so the switch leaves the new position.
            .onFailure { settings.value = sessionStore.settingsState }
    }
}

// List items of the privacy settings screen: core permissions, extension services and the status line.
private fun LazyListScope.privacySettingsCoreItem(
    scope: CoroutineScope,
    sessionStore: GuardSessionStore,
    settings: MutableState<NativeSettingsState>,
    statusMessage: MutableState<String?>,
) {
    item {
        NativeSectionCard("核心权限") {
            // Remembered per scope and store; settings and statusMessage are captured but are not
            // keys. The lambda reads those holders when it runs, so caching it does not freeze the
            // value it copies.
            val updateLocation = remember<(Boolean) -> Unit>(scope, sessionStore) {
                {enabled:Boolean->
                setPrivacySettings(settings, privacySettingsOf(settings).copy(privacyLocation = enabled))
                updatePrivacySetting(scope, sessionStore, settings, statusMessage, "privacy_location", enabled)
            }}
            // The positional third argument is the checked value, read from the local copy.
            NativeToggleRow("位置权限", "用于海拔判断、路线风险评估和紧急定位", privacySettingsOf(settings).privacyLocation, onCheckedChange = updateLocation)
            NativeRowDivider()
            // Same pattern for health data reading, with its own field and key.
            val updateHealth = remember<(Boolean) -> Unit>(scope, sessionStore) {
                {enabled:Boolean->
                setPrivacySettings(settings, privacySettingsOf(settings).copy(privacyHealth = enabled))
                updatePrivacySetting(scope, sessionStore, settings, statusMessage, "privacy_health", enabled)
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
            // Cloud sync row: the same local update followed by sending its key.
            val updateCloud = remember<(Boolean) -> Unit>(scope, sessionStore) {
                {enabled:Boolean->
                setPrivacySettings(settings, privacySettingsOf(settings).copy(privacyCloud = enabled))
                updatePrivacySetting(scope, sessionStore, settings, statusMessage, "privacy_cloud", enabled)
            }}
            NativeToggleRow("云端同步", "在多设备间同步资料、消息和健康记录", privacySettingsOf(settings).privacyCloud, onCheckedChange = updateCloud)
            NativeRowDivider()
            // Analytics row, built the same way.
            val updateAnalytics = remember<(Boolean) -> Unit>(scope, sessionStore) {
                {enabled:Boolean->
                setPrivacySettings(settings, privacySettingsOf(settings).copy(privacyAnalytics = enabled))
                updatePrivacySetting(scope, sessionStore, settings, statusMessage, "privacy_analytics", enabled)
            }}
            NativeToggleRow("匿名分析", "上传匿名使用行为，帮助改进产品体验", privacySettingsOf(settings).privacyAnalytics, onCheckedChange = updateAnalytics)
        }
    }
}

private fun LazyListScope.privacySettingsStatusItem(statusMessage: MutableState<String?>) {
    item {
        // The !! relies on the caller adding this item only while a message exists.
        Text(
            text = statusMessageOf(statusMessage)!!,
            color = NativeRed,
            fontSize = 12.sp,
        )
    }
}
