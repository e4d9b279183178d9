/*
 * Renders the sign-in page and runs two credential flows against a GuardSessionStore: phone number
 * with SMS code, and email with password, which has login, register and reset sub-modes. Input
 * fields write into remembered Compose state. Validated taps launch coroutines that call
 * sendPhoneOtpAndCountdown, sendEmailOtpAndCountdown or emailAuthAction, passing them the
 * MutableState holders so they can write codes, countdowns and messages back. On first composition
 * the store is bootstrapped, and another effect calls onLoginSuccess once the store reports a
 * resolved, authenticated status. Resend cooldowns count down through LaunchedEffects keyed on the
 * counters, which restart themselves.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal const val LOCAL_DEMO_OTP = "8888"

@Composable
fun NativeLoginScreen(
  sessionStore: GuardSessionStore,
  onLoginSuccess: () -> Unit,
) {
  // The adaptive spec sets page width, padding, corners and the Compact/non-Compact sizes used
  // below; it is also provided to nested composables through LocalNativeAdaptiveSpec.
  val adaptive = rememberNativeAdaptiveSpec()
  // Scope bound to this composable's lifetime; coroutines launched from button taps are cancelled
  // when the screen leaves composition.
  val scope = rememberCoroutineScope()
  // Each field keeps both the MutableState holder and a delegated var: the var is read and written
  // in the UI, and the holder is passed to the suspend helpers so they can update the same state
  // from their coroutine.
  val phoneState = remember { mutableStateOf("") }
  var phone by phoneState
  val codeState = remember { mutableStateOf("") }
  var code by codeState
  val emailState = remember { mutableStateOf("") }
  var email by emailState
  val emailCodeState = remember { mutableStateOf("") }
  var emailCode by emailCodeState
  val passwordState = remember { mutableStateOf("") }
  var password by passwordState
  val emailNicknameState = remember { mutableStateOf("") }
  var emailNickname by emailNicknameState
  // Only "phone" and "email" are ever assigned; any value other than "phone" shows the email form.
  val authModeState = remember { mutableStateOf("phone") }
  var authMode by authModeState
  // A plain delegated var with no holder, because the helpers only receive the derived
  // isEmailRegisterMode and isEmailResetMode booleans, never the mode itself.
  var emailAuthMode by remember { mutableStateOf("login") }
  // Starts checked, so the agreement condition in canSubmit holds until the user unticks the box.
  var agreed by remember { mutableStateOf(true) }
  // Seconds left before another SMS code may be requested; 0 means requesting is allowed.
  val countdownState = remember { mutableIntStateOf(0) }
  var countdown by countdownState
  val emailCountdownState = remember { mutableIntStateOf(0) }
  var emailCountdown by emailCountdownState
  // When non-null, this replaces the status line at the bottom of the page and turns it red if it
  // contains 失败.
  val localMessageState = remember { mutableStateOf<String?>(null) }
  var localMessage by localMessageState
  // Read once per composition; the texts and effects below that use authStatus follow the store as
  // it recomposes.
  val authStatus = sessionStore.authStatus
  // Fixed to true, so the debug hint banner and the debug supporting text under the code field
  // always render, and sendPhoneOtpAndCountdown always receives true.
  val showDemoLoginHints = true
  // Derived again on every recomposition; any emailAuthMode other than "register" or "reset"
  // behaves as login.
  val isEmailRegisterMode = emailAuthMode == "register"
  val isEmailResetMode = emailAuthMode == "reset"

  // Keyed on Unit, so bootstrap runs once per entry into composition. A thrown failure is caught
  // and shown as localMessage, falling back to a fixed text when the exception has no message.
  LaunchedEffect(Unit) {
    runCatching { sessionStore.bootstrap() }.onFailure {
      localMessage = it.message ?: "初始化登录状态失败"
    }
  }

  // Restarts whenever either key changes and navigates only when both are true; before bootstrap
  // resolves, an authenticated flag alone does not trigger onLoginSuccess.
  LaunchedEffect(sessionStore.authResolved, authStatus.authenticated) {
    if (sessionStore.authResolved && authStatus.authenticated) onLoginSuccess()
  }

  // Each decrement changes the key, which cancels and restarts this effect, so it ticks once per
  // second until 0. Example: writing 60 gives 60→59→…→0 over about 60 seconds, and the effect then
  // stays idle.
  LaunchedEffect(countdown) {
    if (countdown > 0) {
      delay(1000)
      countdown -= 1
    }
  }

  // Same self-restarting one-second countdown as above, kept separate so the SMS and email
  // cooldowns run independently.
  LaunchedEffect(emailCountdown) {
    if (emailCountdown > 0) {
      delay(1000)
      emailCountdown -= 1
    }
  }

  // Provides the same spec instance to every Native* composable below, so nested cards and buttons
  // size themselves consistently with this page.
  CompositionLocalProvider(LocalNativeAdaptiveSpec provides adaptive) {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(
          Brush.verticalGradient(
            listOf(
              Color(0xFF0D4E8E),
              Color(0xFF2C84D7),
              Color(0xFFEAF5FF),
              Color(0xFFFFFFFF),
            ),
          ),
        ),
      contentAlignment = Alignment.TopStart,
    ) {
      // widthIn caps the content at pageMaxWidth and align(TopCenter) centres that capped column
      // on wide screens; on narrow screens fillMaxSize takes the full width.
      Column(
        modifier = Modifier
          .widthIn(max = adaptive.pageMaxWidth)
          .fillMaxSize()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = adaptive.horizontalPadding, vertical = adaptive.verticalSpacing + 6.dp)
          .align(Alignment.TopCenter),
        verticalArrangement = Arrangement.Top,
      ) {
        Spacer(modifier = Modifier.height(24.dp))
        Text("高原守护", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.height(22.dp))
        Text("你好，我是小稞", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text(
          "你的高原出行生活守护者",
          modifier = Modifier.padding(top = 6.dp),
          color = Color.White.copy(alpha = 0.92f),
          fontSize = 15.sp,
        )
        // Compact width classes get a smaller gap and avatar (180/126 dp against 204/144 dp) so
        // the form stays reachable on short screens.
        Spacer(modifier = Modifier.height(if (adaptive.widthClass == NativeWidthClass.Compact) 20.dp else 28.dp))
        Box(
          modifier = Modifier
            .size(if (adaptive.widthClass == NativeWidthClass.Compact) 180.dp else 204.dp)
            .align(Alignment.CenterHorizontally)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.14f)),
          contentAlignment = Alignment.Center,
        ) {
          Box(
            modifier = Modifier
              .size(if (adaptive.widthClass == NativeWidthClass.Compact) 126.dp else 144.dp)
              .clip(CircleShape)
              .background(
                Brush.radialGradient(
                  listOf(
                    Color(0xFFFFFFFF),
                    Color(0xFFCCE4FF),
                    Color(0xFF8CC9FF),
                  ),
                ),
              ),
            contentAlignment = Alignment.Center,
          ) {
            Text("小稞", color = Color(0xFF205387), fontSize = 30.sp, fontWeight = FontWeight.Bold)
          }
        }
        Spacer(modifier = Modifier.height(20.dp))
        NativeTagFlow(listOf("生理指标守护", "高原风险提醒", "手机号主身份"))
        Spacer(modifier = Modifier.height(18.dp))
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .clip(
              RoundedCornerShape(
                topStart = adaptive.heroCorner,
                topEnd = adaptive.heroCorner,
                bottomEnd = adaptive.cardCorner,
                bottomStart = adaptive.cardCorner,
              ),
            )
            .background(Color.White.copy(alpha = 0.96f))
            .padding(adaptive.cardPadding),
          verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
          NativeSectionCard(
            "登录与注册",
            "支持手机号验证码、邮箱密码登录，以及通过注册邮箱验证码完成密码找回。",
          ) {
            // The spinner row stays visible until the store reports authResolved, which depends on
            // bootstrap finishing.
            if (!sessionStore.authResolved) {
              Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
              ) {
                CircularProgressIndicator(
                  modifier = Modifier.size(20.dp),
                  color = Color(0xFF1698FF),
                  strokeWidth = 2.dp,
                )
                Text("正在检查登录状态...", color = Color(0xFF5A6470), fontSize = 13.sp)
              }
            }
            if (showDemoLoginHints) {
              Text(
                text = "当前为内部调试构建，可使用本地测试验证码完成校验。",
                modifier = Modifier
                  .clip(RoundedCornerShape(14.dp))
                  .background(Color(0xFFFFF8E8))
                  .padding(horizontal = 12.dp, vertical = 10.dp),
                color = Color(0xFF9A6B00),
                fontSize = 12.sp,
              )
            }
            // Switching modes only changes authMode; values already typed in the other mode are
            // kept and come back when the user switches back.
            Row(
              verticalAlignment = Alignment.Top,
              horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
              NativeSecondaryButton(
                "手机号",
                modifier = Modifier
                  .weight(1f)
                  .height(46.dp),
              ) { authMode = "phone" }
              NativeSecondaryButton(
                "邮箱密码",
                modifier = Modifier
                  .weight(1f)
                  .height(46.dp),
              ) { authMode = "email" }
            }
            if (authMode == "phone") {
              OutlinedTextField(
                value = phone,
                onValueChange = { phone = it.filter(Char::isDigit).take(11) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("手机号") },
                supportingText = { Text("仅支持中国大陆手机号，居家接收短信验证码") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                shape = RoundedCornerShape(22.dp),
                colors = OutlinedTextFieldDefaults.colors(
                  focusedContainerColor = Color(0xFFF7F8FA),
                  unfocusedContainerColor = Color(0xFFF7F8FA),
                ),
              )
              OutlinedTextField(
                value = code,
                onValueChange = { code = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("验证码") },
                supportingText = {
                  Text(if (showDemoLoginHints) "仅内部调试构建会展示测试验证码提示" else "验证码发送后 60 秒内有效")
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(22.dp),
                colors = OutlinedTextFieldDefaults.colors(
                  focusedContainerColor = Color(0xFFF7F8FA),
                  unfocusedContainerColor = Color(0xFFF7F8FA),
                ),
              )
              NativeSecondaryButton(
                if (countdown > 0) "重新获取 ${countdown}s" else "获取验证码",
                modifier = Modifier.height(50.dp),
              ) {
                // Validation comes before the cooldown guard, so an incomplete number still gets
                // an error message while a countdown is running.
                val normalizedPhone = phone.filter(Char::isDigit).take(11)
                when {
                  normalizedPhone.length != 11 -> localMessage = "请输入有效的 11 位手机号"
                  // While a cooldown is active or the store is submitting, the tap is ignored
                  // without any message.
                  countdown > 0 || sessionStore.isSubmitting -> Unit
                  else -> scope.launch {
                    sendPhoneOtpAndCountdown(sessionStore, normalizedPhone, showDemoLoginHints, countdownState, codeState, localMessageState)
                  }
                }
              }
            } else {
              Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
              ) {
                NativeSecondaryButton(
                  "邮箱登录",
                  modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                ) { emailAuthMode = "login" }
                NativeSecondaryButton(
                  "邮箱注册",
                  modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                ) { emailAuthMode = "register" }
                NativeSecondaryButton(
                  "找回密码",
                  modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                ) { emailAuthMode = "reset" }
              }
              // The nickname field exists only in register mode, but its value is kept and passed
              // to emailAuthAction in every mode.
              if (isEmailRegisterMode) {
                OutlinedTextField(
                  value = emailNickname,
                  onValueChange = { emailNickname = it.take(32) },
                  modifier = Modifier.fillMaxWidth(),
                  label = { Text("昵称（选填）") },
                  supportingText = { Text("可选，不填则后续由守护中心补充") },
                  singleLine = true,
                  shape = RoundedCornerShape(22.dp),
                  colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color(0xFFF7F8FA),
                    unfocusedContainerColor = Color(0xFFF7F8FA),
                  ),
                )
              }
              OutlinedTextField(
                value = email,
                onValueChange = { email = it.trim().lowercase() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("邮箱") },
                supportingText = {
                  Text(
                    when {
                      isEmailResetMode -> "请输入已注册邮箱，用验证码重置密码"
                      isEmailRegisterMode -> "先完成邮箱验证码验证，再设置密码登录"
                      else -> "请输入注册邮箱与密码"
                    },
                  )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                shape = RoundedCornerShape(22.dp),
                colors = OutlinedTextFieldDefaults.colors(
                  focusedContainerColor = Color(0xFFF7F8FA),
                  unfocusedContainerColor = Color(0xFFF7F8FA),
                ),
              )
              // The code field and its send button appear only in register and reset modes; the
              // emailCode value is not cleared when the user returns to login.
              if (isEmailRegisterMode || isEmailResetMode) {
                OutlinedTextField(
                  value = emailCode,
                  onValueChange = { emailCode = it.filter(Char::isDigit).take(8) },
                  modifier = Modifier.fillMaxWidth(),
                  label = { Text(if (isEmailResetMode) "重置验证码" else "邮箱验证码") },
                  supportingText = { Text("请输入邮件中的 8 位数字验证码") },
                  keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                  singleLine = true,
                  shape = RoundedCornerShape(22.dp),
                  colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color(0xFFF7F8FA),
                    unfocusedContainerColor = Color(0xFFF7F8FA),
                  ),
                )
                NativeSecondaryButton(
                  if (emailCountdown > 0) "重新发送 ${emailCountdown}s" else "发送验证码",
                  modifier = Modifier.height(50.dp),
                ) {
                  // The only format check is the presence of "@"; the cooldown and submitting
                  // guards come after it, as in the phone flow.
                  val normalizedEmail = email.trim().lowercase()
                  when {
                    !normalizedEmail.contains("@") -> localMessage = "请输入有效邮箱"
                    emailCountdown > 0 || sessionStore.isSubmitting -> Unit
                    else -> scope.launch {
                      // isEmailResetMode tells the helper which kind of code to request; the
                      // holders let it start emailCountdown and report results.
                      sendEmailOtpAndCountdown(sessionStore, normalizedEmail, isEmailResetMode, emailCountdownState, localMessageState)
                    }
                  }
                }
              }
              OutlinedTextField(
                value = password,
                onValueChange = { password = it.take(128) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("密码") },
                supportingText = {
                  Text(
                    when {
                      isEmailRegisterMode -> "至少 8 位密码"
                      isEmailResetMode -> "请设置新的登录密码"
                      else -> "输入你设置的密码"
                    },
                  )
                },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = RoundedCornerShape(22.dp),
                colors = OutlinedTextFieldDefaults.colors(
                  focusedContainerColor = Color(0xFFF7F8FA),
                  unfocusedContainerColor = Color(0xFFF7F8FA),
                ),
              )
            }
            Row(
              horizontalArrangement = Arrangement.Start,
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Checkbox(
                checked = agreed,
                onCheckedChange = { agreed = it },
                colors = CheckboxDefaults.colors(checkedColor = Color(0xFF1795FF)),
              )
              Text("已阅读并同意用户服务协议与隐私政策", color = Color(0xFF5A6470), fontSize = 13.sp)
            }
            // Decides whether the primary button is enabled. In the email branch, && binds tighter
            // than ||, so the code condition reads "login mode, or a code was entered". Example:
            // reset mode with a blank code gives false. Both branches also require the agreement
            // box and no submission in progress.
            val canSubmit = when (authMode) {
              "email" -> email.contains("@") &&
                password.length >= 8 &&
                (!isEmailRegisterMode && !isEmailResetMode || emailCode.isNotBlank()) &&
                agreed &&
                !sessionStore.isSubmitting
              else -> phone.length == 11 &&
                code.isNotBlank() &&
                agreed &&
                !sessionStore.isSubmitting
            }
            NativePrimaryButton(
              text = when {
                sessionStore.isSubmitting -> "处理中..."
                authMode == "email" && isEmailRegisterMode -> "邮箱注册并进入"
                authMode == "email" && isEmailResetMode -> "重置密码并登录"
                authMode == "email" -> "邮箱密码登录"
                else -> "立即登录/注册"
              },
              modifier = Modifier.height(54.dp),
              enabled = canSubmit,
            ) {
              // Rechecks the rules in order and shows only the first failure as localMessage; the
              // request launches only when every check passes.
              when {
                authMode == "email" -> {
                  val normalizedEmail = email.trim().lowercase()
                  when {
                    !normalizedEmail.contains("@") -> localMessage = "请输入有效邮箱"
                    // Uses the trimmed length, while canSubmit uses the raw length.
                    password.trim().length < 8 -> localMessage = "密码至少需要 8 位"
                    (isEmailRegisterMode || isEmailResetMode) && emailCode.isBlank() -> {
                      localMessage = if (isEmailResetMode) "请输入重置验证码" else "请输入邮箱验证码"
                    }
                    !agreed -> localMessage = "请先同意用户协议与隐私政策"
                    else -> scope.launch {
                      // emailAuthAction normalizes the email and the phone itself; authMode picks
                      // the email or the phone flow.
                      emailAuthAction(
                        isEmailRegisterMode, sessionStore, isEmailResetMode, authModeState, emailState, emailCodeState,
                        passwordState, emailNicknameState, phoneState, codeState, localMessageState,
                      )
                    }
                  }
                }
                else -> {
                  // phone is already limited to digits on input, so this normalisation gives the
                  // same value; it keeps the length check independent of how the state was
                  // written.
                  val normalizedPhone = phone.filter(Char::isDigit).take(11)
                  when {
                    normalizedPhone.length != 11 -> localMessage = "请输入有效的 11 位手机号"
                    code.isBlank() -> localMessage = "请输入验证码"
                    !agreed -> localMessage = "请先同意用户协议与隐私政策"
                    else -> scope.launch {
                      emailAuthAction(
                        isEmailRegisterMode, sessionStore, isEmailResetMode, authModeState, emailState, emailCodeState,
                        passwordState, emailNicknameState, phoneState, codeState, localMessageState,
                      )
                    }
                  }
                }
              }
            }
            // Each sub-mode shows buttons for the other two: login shows register and reset, and
            // register or reset shows the other one plus back to login. All are disabled while the
            // store is submitting.
            if (authMode == "email") {
              Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
              ) {
                if (!isEmailRegisterMode) Button(onClick = { emailAuthMode = "register" }, enabled = !sessionStore.isSubmitting) { Text("注册新邮箱") }
                if (!isEmailResetMode) Button(onClick = { emailAuthMode = "reset" }, enabled = !sessionStore.isSubmitting) { Text("找回密码") }
                if (isEmailRegisterMode || isEmailResetMode) Button(onClick = { emailAuthMode = "login" }, enabled = !sessionStore.isSubmitting) { Text("返回登录") }
              }
            }
          }
          NativeSectionCard(
            "当前登录范围",
            "正式入口只保留当前真实可用能力，第三方授权待完整接通后再重新开放。",
          ) {
            Text(
              "手机号验证码登录与注册",
              modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFF0F7FF))
                .padding(horizontal = 12.dp, vertical = 9.dp),
              color = Color(0xFF2B84FF),
              fontSize = 13.sp,
              fontWeight = FontWeight.Bold,
            )
            Text(
              "邮箱密码注册 / 验证码验证 / 找回密码",
              modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFF0F7FF))
                .padding(horizontal = 12.dp, vertical = 9.dp),
              color = Color(0xFF2B84FF),
              fontSize = 13.sp,
              fontWeight = FontWeight.Bold,
            )
            Text(
              "手机号为主身份时，微信 / QQ 登录入口保持隐藏，避免误导用户需要二次绑定。",
              color = Color(0xFF607086),
              fontSize = 12.sp,
            )
          }
        }
        // A local message takes priority. Otherwise the store's mode and identity anchor are
        // shown, with "offline" and "phone" used when they are blank.
        val message = localMessage ?: "服务模式：${authStatus.mode.ifBlank { "offline" }}，主身份：${authStatus.identityAnchor.ifBlank { "phone" }}。"
        Text(
          text = message,
          modifier = Modifier.padding(top = 12.dp),
          color = if ((localMessage ?: "").contains("失败")) Color(0xFFD64545) else Color(0xFF6A7482),
          fontSize = 12.sp,
          lineHeight = 18.sp,
        )
        Text(
          text = "当前保留现有导航和 OTP 登录逻辑，并补齐邮箱密码找回闭环。",
          modifier = Modifier.padding(top = 6.dp, bottom = 18.dp),
          color = Color(0xFF7C8692),
          fontSize = 12.sp,
          lineHeight = 18.sp,
        )
      }
    }
  }
}
