/*
 * Keeps the client session for a JSON HTTP backend: it stores a bearer token, runs the phone,
 * email and account calls, and turns each reply into screen models held as Compose state. Every
 * public call goes through get, post or put into request. request runs on the IO dispatcher and
 * walks a list of API bases, moving to the next base on chosen statuses or network failures and
 * remembering the base that answered. The token lives in encrypted preferences and the chosen base
 * in plain preferences, and a 401 from any base clears the token. Call bootstrap first so that
 * authResolved turns true. The login calls set isSubmitting while they run and leave user-facing
 * text in feedbackMessage for consumeMessage to take.
 */
package com.garberex.plateauguardian.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebViewDatabase
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val AUTH_REQUEST_TIMEOUT_MILLIS = 35000

/**
 * Has the same value as DEFAULT_API_BASE in the companion, so a preference mapped to it still
 * passes isHttpsRemoteApiBase.
 */
private const val DEFAULT_REMOTE_API_BASE = "https://www.guard-service.example/api"

private const val DEFAULT_HOST_TUNNEL_API_BASE = "http://10.0.2.2:18000/api"

private const val DEFAULT_LOCAL_API_BASE = "http://10.0.2.2:8000/api"

private const val DEFAULT_GENYMOTION_API_BASE = "http://10.0.3.2:8000/api"

private const val REQUEST_TIMEOUT_MILLIS = 15000

private const val PREFS_NAME = "plateau_guard_session"

private const val PREF_AUTH_TOKEN = "auth_token"

private const val PREF_PREFERRED_API_BASE = "preferred_api_base"

private const val SECURE_PREFS_NAME = "plateau_guard_secure_session"

private const val DEFAULT_REMOTE_API_BASE_APEX = "https://guard-service.example/api"

/**
 * Opens the encrypted preference file under a keystore-held master key. Keys use AES-256-SIV,
 * which is deterministic so lookups by name still work, and values use AES-256-GCM. It runs once
 * for each GuardSessionStore built.
 */
private fun buildSecurePrefs(context: Context): SharedPreferences {
    val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    return EncryptedSharedPreferences.create(
        SECURE_PREFS_NAME,
        masterKey,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
}

// Direct-IP API bases are replaced by the default remote base.
private fun normalizeApiBasePreference(value: String?): String? {
    // Trims the value and drops one trailing slash before comparing, so a value ending in "/api/"
    // is matched as ending in "/api". Null input gives null.
    val normalized = value?.trim()?.removeSuffix("/") ?: return null
    return if (normalized == "http://203.0.113.10/api" || normalized == "https://203.0.113.10/api") {
        DEFAULT_REMOTE_API_BASE
    } else {
        normalized
    }
}

/**
 * A missing or JSON-null field gives null. Numbers and numeric strings are read as Double and then
 * truncated toward zero, so 97.9 and "97.9" both give 97. Any other type, such as a boolean, or a
 * non-numeric string also gives null.
 */
private fun optIntOrNull(obj: JSONObject, name: String): Int? {
    return if (obj.has(name) && !obj.isNull(name)) obj.opt(name).let { value ->
        when (value) {
            is Number -> value.toDouble().toInt()
            is String -> value.toDoubleOrNull()?.toInt()
            else -> null
        }
    } else null
}

/**
 * Same rules as optIntOrNull without the truncation, so "36.6" gives 36.6 and "abc" gives null.
 */
private fun optDoubleOrNull(obj: JSONObject, name: String): Double? {
    return if (obj.has(name) && !obj.isNull(name)) obj.opt(name).let { value ->
        when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> null
        }
    } else null
}

/**
 * Construction opens both preference files and reads the stored token and preferred base at once,
 * on the calling thread.
 */
class GuardSessionStore(private val context: Context) {
    companion object {
        /**
         * Tried right after any allowed preferred base. isHttpsRemoteApiBase accepts a stored
         * preference only if it equals this value or FALLBACK_API_BASE.
         */
        private const val DEFAULT_API_BASE = "https://www.guard-service.example/api"
        // -Dplateauguardian.apiBase=http://127.0.0.1:18080/api: when set, the only base tried.
        private val API_BASE_OVERRIDE: String?
            get() = System.getProperty("plateauguardian.apiBase")?.trim()?.removeSuffix("/")?.ifBlank { null }
        private const val FALLBACK_API_BASE = "https://guard-service.example/api"
        /**
         * These four local bases are used only on emulator builds and never for email-auth paths.
         * They come after both remote bases, in the order alt-port, standard, alt, on-device.
         */
        private const val LOCAL_EMULATOR_API_BASE = "http://10.0.2.2:8000/api"
        private const val LOCAL_EMULATOR_API_BASE_ALT = "http://10.0.3.2:8000/api"
        private const val LOCAL_EMULATOR_API_BASE_ALT_PORT = "http://10.0.2.2:18000/api"
        private const val LOCAL_DEVICE_API_BASE = "http://127.0.0.1:8000/api"
        /**
         * Applied to both the connect and read timeout: email-auth paths get 35 s and every other
         * path gets 15 s.
         */
        private const val DEFAULT_REQUEST_TIMEOUT_MS = 15_000
        private const val REGISTER_REQUEST_TIMEOUT_MS = 35_000
        /**
         * All five email paths start with /auth/email/, which is what isEmailAuthPath tests, and
         * authActionLabel gives each one its own label.
         */
        private const val SEND_EMAIL_CODE_PATH = "/auth/email/send-otp"
        private const val REGISTER_EMAIL_PATH = "/auth/email/register"
        private const val LOGIN_EMAIL_PATH = "/auth/email/login"
        private const val SEND_RESET_EMAIL_CODE_PATH = "/auth/email/password-reset/send-otp"
        private const val RESET_EMAIL_PASSWORD_PATH = "/auth/email/password-reset/confirm"
    }

    /**
     * Holds the preferred API base. The auth_token key is kept removed here by persistAuthToken
     * and loadAuthToken.
     */
    private val prefs = context.getSharedPreferences("plateau_guard_session", Context.MODE_PRIVATE)
    private val securePrefs = buildSecurePrefs(context)

    /**
     * Property initializers run top to bottom, and loadAuthToken reads both prefs and securePrefs,
     * so those two must stay declared above this line. It changes only through persistAuthToken,
     * and request reads it again for each attempt.
     */
    var authToken by mutableStateOf(loadAuthToken())
        private set
    /**
     * Stays false until bootstrap finishes, whether or not the status fetch succeeded.
     */
    var authResolved by mutableStateOf(false)
        private set
    var authStatus by mutableStateOf(NativeAuthStatus())
        private set
    /**
     * Set only while loginWithOtp, the email register, login and reset calls, or
     * requestAccountDeletion run. sendOtp and sendEmailOtp leave it alone.
     */
    var isSubmitting by mutableStateOf(false)
        private set
    var feedbackMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Normalized on load, so a stored direct-IP base comes back as the default remote base. Every
     * 2xx reply overwrites it with the base that answered.
     */
    var preferredApiBase by mutableStateOf(normalizeApiBasePreference(prefs.getString("preferred_api_base", null)))
        private set
    /**
     * The snapshot fields are assigned only after a fetch returns, so a refresh that throws leaves
     * the previous value in place.
     */
    var profileSnapshot by mutableStateOf(NativeProfileSnapshot())
        private set
    var settingsState by mutableStateOf(NativeSettingsState())
        private set
    var dashboardOverview by mutableStateOf(NativeDashboardOverview())
        private set

    /**
     * A failing status fetch still throws to the caller. The finally sets authResolved to true
     * even then, and authStatus keeps its default offline value.
     */
    suspend fun bootstrap() {
        try {
            authStatus = fetchAuthStatusInternal()
        } finally {
            authResolved = true
        }
    }

    /**
     * Returns true or throws, never false. On failure, the exception carries the same text that
     * was just stored in feedbackMessage.
     */
    suspend fun sendOtp(phone: String): Boolean {
        val response = post("/auth/send-otp", mapOf("phone" to phone))
        val success = response.optBoolean("success", false)
        feedbackMessage = response.optString("message")
            .ifBlank { if (success) "验证码已发送" else "验证码发送失败" }
        if (!success) {
            throw IllegalStateException(feedbackMessage ?: "验证码发送失败")
        }
        return true
    }

    suspend fun loginWithOtp(phone: String, code: String): Boolean {
        isSubmitting = true
        try {
            // A success reply with a blank token stores null, so the user is signed out locally
            // even though true is returned. The status refetch that follows sends the new token,
            // because request reads authToken for each attempt.
            val response = post("/auth/verify-otp", mapOf("phone" to phone, "code" to code))
            val success = response.optBoolean("success", false)
            if (!success) {
                feedbackMessage = response.optString("message").ifBlank { "登录失败，请检查验证码" }
                throw IllegalStateException(feedbackMessage ?: "登录失败，请检查验证码")
            }
            val token = response.optString("token")
            persistAuthToken(token.ifBlank { null })
            feedbackMessage = response.optString("message").ifBlank { "登录成功" }
            authStatus = fetchAuthStatusInternal()
            return true
        } finally {
            isSubmitting = false
        }
    }

    suspend fun registerWithEmailPassword(
        email: String,
        code: String,
        password: String,
        nickname: String?,
    ): Boolean {
        isSubmitting = true
        try {
            // The email is trimmed and lowercased and the code is trimmed, but the password is
            // sent as typed. A blank or null nickname is left out of the payload.
            val payload = JSONObject()
                .put("email", email.trim().lowercase())
                .put("code", code.trim())
                .put("password", password)
            nickname?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("nickname", it) }
            val response = post(REGISTER_EMAIL_PATH, payload)
            val success = response.optBoolean("success", false)
            if (!success) {
                feedbackMessage = response.optString("message").ifBlank { "邮箱注册失败" }
                throw IllegalStateException(feedbackMessage ?: "邮箱注册失败")
            }
            val token = response.optString("token")
            persistAuthToken(token.ifBlank { null })
            feedbackMessage = response.optString("message").ifBlank { "邮箱注册成功" }
            authStatus = fetchAuthStatusInternal()
            return true
        } finally {
            isSubmitting = false
        }
    }

    /**
     * resetPassword only picks the send path. Both paths are email-auth, so the call gets the 35 s
     * timeout and remote bases only.
     */
    suspend fun sendEmailOtp(email: String, resetPassword: Boolean): Boolean {
        val path = if (resetPassword) SEND_RESET_EMAIL_CODE_PATH else SEND_EMAIL_CODE_PATH
        val payload = JSONObject().put("email", email.trim().lowercase())
        val response = post(path, payload)
        val success = response.optBoolean("success", false)
        feedbackMessage = response.optString("message")
            .ifBlank { if (success) "邮箱验证码已发送" else "邮箱验证码发送失败" }
        if (!success) {
            throw IllegalStateException(feedbackMessage ?: "邮箱验证码发送失败")
        }
        return true
    }

    /**
     * Same contract as loginWithOtp. When the server gives no message, the failure text says the
     * email or password is wrong.
     */
    suspend fun loginWithEmailPassword(email: String, password: String): Boolean {
        isSubmitting = true
        try {
            val payload = JSONObject()
                .put("email", email.trim().lowercase())
                .put("password", password)
            val response = post(LOGIN_EMAIL_PATH, payload)
            val success = response.optBoolean("success", false)
            if (!success) {
                feedbackMessage = response.optString("message").ifBlank { "邮箱或密码错误" }
                throw IllegalStateException(feedbackMessage ?: "邮箱或密码错误")
            }
            val token = response.optString("token")
            persistAuthToken(token.ifBlank { null })
            feedbackMessage = response.optString("message").ifBlank { "邮箱登录成功" }
            authStatus = fetchAuthStatusInternal()
            return true
        } finally {
            isSubmitting = false
        }
    }

    /**
     * On success, a non-blank reply token replaces the stored one and a blank token clears it, and
     * the auth status is then refetched.
     */
    suspend fun resetEmailPassword(
        email: String,
        code: String,
        password: String,
    ): Boolean {
        isSubmitting = true
        try {
            val payload = JSONObject()
                .put("email", email.trim().lowercase())
                .put("code", code.trim())
                .put("password", password)
            val response = post(RESET_EMAIL_PASSWORD_PATH, payload)
            val success = response.optBoolean("success", false)
            if (!success) {
                feedbackMessage = response.optString("message").ifBlank { "密码重置失败，请检查验证码" }
                throw IllegalStateException(feedbackMessage ?: "密码重置失败，请检查验证码")
            }
            val token = response.optString("token")
            persistAuthToken(token.ifBlank { null })
            feedbackMessage = response.optString("message").ifBlank { "密码重置成功" }
            authStatus = fetchAuthStatusInternal()
            return true
        } finally {
            isSubmitting = false
        }
    }

    suspend fun refreshAuthStatus() {
        authStatus = fetchAuthStatusInternal()
    }

    suspend fun refreshProfile(): NativeProfileSnapshot {
        profileSnapshot = fetchProfileInternal()
        return profileSnapshot
    }

    suspend fun refreshSettings(): NativeSettingsState {
        settingsState = fetchSettingsInternal()
        return settingsState
    }

    /**
     * An empty map returns the cached state without any request. The reply is parsed in full by
     * settingsFromJson, so a key the server leaves out falls back to that key's fixed default, not
     * to the previous value.
     */
    suspend fun updateSettings(updates: Map<String, Boolean>): NativeSettingsState {
        if (updates.isEmpty()) return settingsState
        val payload = JSONObject()
        updates.forEach { (key, value) ->
            payload.put(key, value)
        }
        val response = put("/profile/settings", payload)
        settingsState = settingsFromJson(response)
        return settingsState
    }

    suspend fun refreshDashboardOverview(): NativeDashboardOverview {
        dashboardOverview = fetchDashboardOverviewInternal()
        return dashboardOverview
    }

    suspend fun fetchHealthTrends(metric: String = "spo2", period: String = "day"): NativeHealthTrendResponse {
        // metric and period are placed into the query string exactly as passed.
        val response = get("/health/trends?metric=$metric&period=$period")
        val pointsJson = response.optJSONArray("points") ?: JSONArray()
        val points = buildList {
            // An entry is dropped if it is not an object, has no numeric value or has a blank
            // recorded_at, so points can be shorter than the array.
            for (i in 0 until pointsJson.length()) {
                val item = pointsJson.optJSONObject(i) ?: continue
                val recordedAt = item.optString("recorded_at").trim()
                val value = optDoubleOrNull(item, "value") ?: continue
                if (recordedAt.isBlank()) continue
                add(
                    NativeHealthTrendPoint(
                        recordedAt = recordedAt,
                        value = value,
                    ),
                )
            }
        }
        val summaryJson = response.optJSONObject("summary")
        // All or nothing: if any of latest, avg, min or max is missing or non-numeric, the whole
        // summary is null.
        val summary = summaryJson?.let {
            val latest = optDoubleOrNull(it, "latest") ?: return@let null
            val avg = optDoubleOrNull(it, "avg") ?: return@let null
            val min = optDoubleOrNull(it, "min") ?: return@let null
            val max = optDoubleOrNull(it, "max") ?: return@let null
            NativeHealthTrendSummary(latest = latest, avg = avg, min = min, max = max)
        }
        // A blank metric or period in the reply falls back to the requested one. count falls back
        // to the number of kept points when the server omits it.
        return NativeHealthTrendResponse(
            metric = response.optString("metric").ifBlank { metric },
            period = response.optString("period").ifBlank { period },
            count = response.optInt("count", points.size),
            points = points,
            summary = summary,
        )
    }

    suspend fun chat(
        message: String,
        contextMessages: List<NativeChatContextMessage> = emptyList(),
        signals: NativeChatSignals = NativeChatSignals(),
    ): String {
        // Only a blank message throws. Every later failure, from the network or the server, comes
        // back as a readable reply string, so callers cannot tell an error from a reply by type.
        val normalizedMessage = message.trim()
        if (normalizedMessage.isEmpty()) {
            throw IllegalArgumentException("消息不能为空")
        }
        return runCatching {
            val payload = JSONObject()
                .put("message", normalizedMessage)
            if (contextMessages.isNotEmpty()) {
                val contextArray = JSONArray()
                // The last 12 messages are taken before blank ones are removed, so fewer than 12
                // may be sent. If all are blank, the context key is left out.
                contextMessages.takeLast(12).forEach { item ->
                    val content = item.content.trim()
                    if (content.isNotEmpty()) {
                        contextArray.put(
                            JSONObject()
                                .put("role", item.role)
                                .put("content", content),
                        )
                    }
                }
                if (contextArray.length() > 0) {
                    payload.put("context", contextArray)
                }
            }
            // altitude and spo2 are added only when they are non-null.
            signals.altitude?.let { payload.put("altitude", it) }
            signals.spo2?.let { payload.put("spo2", it) }

            post("/agent/chat", payload).optString("reply")
                .ifBlank { "客服已收到你的消息，当前没有返回可展示的文本。" }
        }.getOrElse { error ->
            "当前无法连接服务端会话：${error.message ?: "请稍后重试"}"
        }
    }

    /**
     * The server logout is sent only when a token exists, and its failure is ignored. The local
     * token is cleared before the status refetch, so that refetch goes out without Authorization.
     * If the refetch throws, feedbackMessage is not set.
     */
    suspend fun logout() {
        if (authToken != null) {
            runCatching { post("/auth/logout", emptyMap()) }
        }
        persistAuthToken(null)
        authStatus = fetchAuthStatusInternal()
        feedbackMessage = "已退出当前会话"
    }

    /**
     * Throws before any request when signed out. If the delete request fails, nothing local is
     * cleared. On success all local state is wiped, and authStatus is built locally, keeping only
     * the previous mode, with no status request.
     */
    suspend fun requestAccountDeletion() {
        isSubmitting = true
        try {
            if (authToken == null) {
                throw IllegalStateException("需要先登录")
            }
            post("/auth/account/delete-request", emptyMap())
            clearLocalSessionState()
            authStatus = NativeAuthStatus(authenticated = false, mode = authStatus.mode)
            feedbackMessage = "账号注销申请已提交，已清除本机信息"
        } finally {
            isSubmitting = false
        }
    }

    /**
     * Looks only at the local token, not at authStatus.authenticated, so the two can differ until
     * the next status refresh.
     */
    fun isLoggedIn(): Boolean {
        return authToken != null
    }

    /**
     * Reads and clears in one step, so each message is handed out once.
     */
    fun consumeMessage(): String? {
        val value = feedbackMessage
        feedbackMessage = null
        return value
    }

    /**
     * The masked phone and masked email each accept two key names, and the first non-blank one
     * wins. mode defaults to offline and identityAnchor to phone, the same as the NativeAuthStatus
     * defaults.
     */
    private suspend fun fetchAuthStatusInternal(): NativeAuthStatus {
        val response = get("/auth/status")
        return NativeAuthStatus(
            authenticated = response.optBoolean("authenticated", false),
            mode = response.optString("mode").ifBlank { "offline" },
            identityAnchor = response.optString("identity_anchor").ifBlank { "phone" },
            phoneBound = response.optBoolean("phone_bound", false),
            phoneMasked = response.optString("phone_masked").ifBlank { null }
                ?: response.optString("masked_phone").ifBlank { null },
            emailBound = response.optBoolean("email_bound", false),
            emailMasked = response.optString("email_masked").ifBlank { null }
                ?: response.optString("masked_email").ifBlank { null },
            googleBound = response.optBoolean("google_bound", false),
            wechatBound = response.optBoolean("wechat_bound", false),
            appleBound = response.optBoolean("apple_bound", false),
        )
    }

    /**
     * Nickname and badge get fixed defaults. The numeric fields go through optIntOrNull, so a
     * weight of "65.5" becomes 65.
     */
    private suspend fun fetchProfileInternal(): NativeProfileSnapshot {
        val response = get("/profile")
        return NativeProfileSnapshot(
            nickname = response.optString("nickname").ifBlank { "用户" },
            badge = response.optString("badge").ifBlank { "高原探索者" },
            phone = response.optString("phone").ifBlank { null },
            gender = response.optString("gender").ifBlank { null },
            age = optIntOrNull(response, "age"),
            weight = optIntOrNull(response, "weight"),
            lungCapacity = optIntOrNull(response, "lung_capacity"),
        )
    }

    private suspend fun fetchSettingsInternal(): NativeSettingsState {
        return settingsFromJson(get("/profile/settings"))
    }

    /**
     * Missing keys take fixed defaults. Marketing notifications, analytics and emergency auto-call
     * default to off, and the other thirteen settings default to on.
     */
    private fun settingsFromJson(response: JSONObject): NativeSettingsState {
        return NativeSettingsState(
            notificationCritical = response.optBoolean("notification_critical", true),
            notificationEngine = response.optBoolean("notification_engine", true),
            notificationWeather = response.optBoolean("notification_weather", true),
            notificationReport = response.optBoolean("notification_report", true),
            notificationMarketing = response.optBoolean("notification_marketing", false),
            privacyLocation = response.optBoolean("privacy_location", true),
            privacyHealth = response.optBoolean("privacy_health", true),
            privacyCloud = response.optBoolean("privacy_cloud", true),
            privacyAnalytics = response.optBoolean("privacy_analytics", false),
            permissionBackgroundMonitoring = response.optBoolean("permission_background_monitoring", true),
            permissionPreciseLocation = response.optBoolean("permission_precise_location", true),
            permissionPushNotifications = response.optBoolean("permission_push_notifications", true),
            permissionEmergencyAutoCall = response.optBoolean("permission_emergency_auto_call", false),
            permissionShareLocationForRescue = response.optBoolean("permission_share_location_for_rescue", true),
            permissionPeerSos = response.optBoolean("permission_peer_sos", true),
            permissionReceivePeerSos = response.optBoolean("permission_receive_peer_sos", true),
        )
    }

    /**
     * A missing section or array is replaced by an empty one, so a sparse or empty reply still
     * gives a complete overview made of defaults instead of throwing.
     */
    private suspend fun fetchDashboardOverviewInternal(): NativeDashboardOverview {
        val response = get("/dashboard/overview")
        val deviceJson = response.optJSONObject("device") ?: JSONObject()
        val healthJson = response.optJSONObject("health") ?: JSONObject()
        val eventsJson = response.optJSONObject("events") ?: JSONObject()
        val connectedDeviceJson = deviceJson.optJSONObject("connected_device") ?: JSONObject()
        val latestJson = healthJson.optJSONObject("latest") ?: JSONObject()
        val stats24hJson = healthJson.optJSONObject("stats_24h") ?: JSONObject()
        val trendJson = healthJson.optJSONArray("trend") ?: JSONArray()
        val eventItems = eventsJson.optJSONArray("items") ?: JSONArray()

        // Samples with a blank recorded_at are skipped, and each metric in a kept sample can be
        // null on its own.
        val trend = buildList {
            for (i in 0 until trendJson.length()) {
                val item = trendJson.optJSONObject(i) ?: continue
                val recordedAt = item.optString("recorded_at").trim()
                if (recordedAt.isBlank()) continue
                add(
                    NativeHealthTrendSample(
                        recordedAt = recordedAt,
                        spo2 = optIntOrNull(item, "spo2"),
                        heartRate = optIntOrNull(item, "heart_rate"),
                        hrv = optIntOrNull(item, "hrv"),
                        altitude = optIntOrNull(item, "altitude"),
                    ),
                )
            }
        }

        val latestEvents = buildList {
            for (i in 0 until eventItems.length()) {
                val item = eventItems.optJSONObject(i) ?: continue
                // The timestamp is the first non-blank of occurred_at, created_at, updated_at and
                // timestamp. title and level follow similar chains that end in fixed defaults.
                val occurredAt = item.optString("occurred_at").ifBlank { null }
                    ?: item.optString("created_at").ifBlank { null }
                    ?: item.optString("updated_at").ifBlank { null }
                    ?: item.optString("timestamp").ifBlank { null }
                val title = item.optString("title")
                    .ifBlank { item.optString("message").ifBlank { item.optString("description").ifBlank { "已收到一条守护事件" } } }
                val level = item.optString("level")
                    .ifBlank { item.optString("severity").ifBlank { item.optString("category").ifBlank { "同步" } } }
                add(
                    NativeGuardEvent(
                        id = item.optString("id").ifBlank { "${occurredAt ?: "event"}-$i" },
                        occurredAt = occurredAt?.trim()?.takeIf { it.isNotEmpty() },
                        title = title,
                        level = level,
                    ),
                )
            }
        }

        return NativeDashboardOverview(
            device = NativeDeviceOverview(
                connected = deviceJson.optBoolean("connected", false),
                name = connectedDeviceJson.optString("device_name").ifBlank { "高原智卫" },
                batteryLevel = optIntOrNull(connectedDeviceJson, "battery_level"),
                statusText = if (deviceJson.optBoolean("connected", false)) "已连接"
                else if (deviceJson.optInt("total_devices", 0) > 0) "待同步"
                else "待连接",
                totalDevices = deviceJson.optInt("total_devices", 0),
            ),
            health = NativeHealthOverview(
                spo2 = optIntOrNull(latestJson, "spo2") ?: optIntOrNull(stats24hJson, "avg_spo2"),
                heartRate = optIntOrNull(latestJson, "heart_rate") ?: optIntOrNull(stats24hJson, "avg_heart_rate"),
                hrv = optIntOrNull(latestJson, "hrv") ?: optIntOrNull(stats24hJson, "avg_hrv"),
                altitude = optIntOrNull(latestJson, "altitude"),
                sampleCount = stats24hJson.optInt("sample_count", trend.size),
                trend = trend,
                riskLevel = healthJson.optString("risk_level").ifBlank { "--" },
                riskAdvice = healthJson.optString("risk_advice").ifBlank { "暂无有效健康数据，请先完成评估或连接设备。" },
            ),
            events = NativeEventsOverview(
                activeCount = eventsJson.optInt("active_count", latestEvents.size),
                items = latestEvents,
            ),
        )
    }

    private suspend fun get(path: String): JSONObject {
        return request(path, method = "GET", body = null)
    }

    /**
     * An empty map still sends "{}", so every POST writes a body.
     */
    private suspend fun post(path: String, payload: Map<String, String>): JSONObject {
        val body = if (payload.isEmpty()) JSONObject() else JSONObject(payload)
        return request(path, method = "POST", body = body)
    }

    private suspend fun post(path: String, payload: JSONObject): JSONObject {
        return request(path, method = "POST", body = payload)
    }

    private suspend fun put(path: String, payload: JSONObject): JSONObject {
        return request(path, method = "PUT", body = payload)
    }

    // Tries each API base in order, moving on to the next one on retryable statuses or network errors.
    private suspend fun request(path: String, method: String, body: JSONObject?): JSONObject {
        // lastError keeps the most recent failure, so the final throw, reached after every base
        // fell through, reports it.
        return withContext(Dispatchers.IO) {
            var lastError: Throwable? = null
            // Email-auth paths get the longer timeout and a candidate list with no local bases.
            val isEmailAuthRequest = isEmailAuthPath(path)
            val timeoutMillis = requestTimeoutMillis(path)
            val candidates = apiBaseCandidates(isEmailAuthRequest)
            for (index in candidates.indices) {
                val base = candidates[index]
                // On the last base nothing moves on: any bad status or error is thrown.
                val hasNext = index < candidates.lastIndex
                var connection: HttpURLConnection? = null
                try {
                    connection = (URL("$base$path").openConnection() as HttpURLConnection).apply {
                        requestMethod = method
                        connectTimeout = timeoutMillis
                        readTimeout = timeoutMillis
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("Content-Type", "application/json")
                        authToken?.let { setRequestProperty("Authorization", "Bearer $it") }
                        doInput = true
                        // Output is enabled only when there is a body, so GET sends none.
                        this.doOutput = body != null
                    }
                    if (body != null) {
                        OutputStreamWriter(connection.outputStream).use { writer ->
                            writer.write(body.toString())
                        }
                    }

                    // The body is read and parsed before the status is checked. A non-empty reply
                    // that is not JSON therefore throws here, even with an error status, and goes
                    // to the catch block instead of the status branch.
                    val responseText = readResponse(connection)
                    val json = if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
                    val statusCode = connection.responseCode
                    if (statusCode !in 200..299) {
                        // Any 401 clears the stored token before the error is handled further.
                        if (statusCode == 401) {
                            persistAuthToken(null)
                        }
                        // Uses detail, then message, then a generic text. A 503 with an empty body
                        // gives "请求失败: 503".
                        val detail = json.optString("detail")
                            .ifBlank { json.optString("message").ifBlank { "请求失败: $statusCode" } }
                        val statusError = IllegalStateException(detail)
                        // Moves on only for the statuses in shouldTryNextBaseForStatus and only
                        // while a base remains. For email auth, a 5xx is recorded as a
                        // service-unavailable message naming the action.
                        if (hasNext && shouldTryNextBaseForStatus(statusCode)) {
                            lastError = if (isEmailAuthRequest && statusCode >= 500) {
                                IllegalStateException("${authActionLabel(path)}服务暂时不可用，请稍后重试")
                            } else {
                                normalizeRequestError(path, statusError)
                            }
                            continue
                        }
                        // This throw lands in the catch below. There it is recorded and can still
                        // move on if its text contains a network phrase; otherwise it is rethrown,
                        // wrapped in a new IllegalStateException.
                        throw statusError
                    }

                    // Only a 2xx reply records the base, so later calls try it first if
                    // apiBaseCandidates still allows it.
                    persistPreferredApiBase(base)
                    return@withContext json
                } catch (error: Throwable) {
                    val normalizedError = normalizeRequestError(path, error)
                    lastError = normalizedError
                    // Stops when no base remains or the error is not network-like. The thrown
                    // exception keeps the normalized error as its cause.
                    if (!hasNext || !shouldTryNextBaseForError(error)) {
                        throw IllegalStateException(
                            normalizedError.message ?: fallbackRequestFailureMessage(path),
                            normalizedError,
                        )
                    }
                } finally {
                    // Runs on every exit from the attempt, including continue and the return
                    // above.
                    runCatching { connection?.disconnect() }
                }
            }
            throw IllegalStateException(
                lastError?.message ?: fallbackRequestFailureMessage(path),
                lastError,
            )
        }
    }

    /**
     * A LinkedHashSet keeps insertion order and drops duplicates. On a non-emulator device, a
     * preferred FALLBACK_API_BASE gives [FALLBACK, DEFAULT], and a preferred local base is
     * dropped, giving [DEFAULT, FALLBACK]. On an emulator with no preference and a non-email path,
     * six bases follow: the two remote ones, then the four local ones.
     */
    private fun apiBaseCandidates(forEmailAuth: Boolean = false): List<String> {
        // A non-blank system property replaces the whole list, so no fallback happens at all.
        API_BASE_OVERRIDE?.let { return listOf(it) }
        val values = linkedSetOf<String>()
        val allowLocalBases = !forEmailAuth && isEmulatorBuild()
        preferredApiBase?.takeIf { allowLocalBases || isHttpsRemoteApiBase(it) }?.let(values::add)
        values += DEFAULT_API_BASE
        values += FALLBACK_API_BASE
        if (allowLocalBases) {
            values += LOCAL_EMULATOR_API_BASE_ALT_PORT
            values += LOCAL_EMULATOR_API_BASE
            values += LOCAL_EMULATOR_API_BASE_ALT
            values += LOCAL_DEVICE_API_BASE
        }
        return values.toList()
    }

    /**
     * Any device whose fingerprint contains "generic", in any letter case, counts as an emulator
     * and may reach local bases.
     */
    private fun isEmulatorBuild(): Boolean {
        return Build.FINGERPRINT.contains("generic", ignoreCase = true)
    }

    /**
     * 401, 403, any other 4xx and 501 are not listed, so they stop at the current base.
     */
    private fun shouldTryNextBaseForStatus(statusCode: Int): Boolean {
        return statusCode == 404 || statusCode == 405 || statusCode == 500 || statusCode == 502 || statusCode == 503 || statusCode == 504
    }

    /**
     * Typed network exceptions always qualify; SocketTimeoutException already counts as an
     * InterruptedIOException. For any other error, including a status IllegalStateException, the
     * lowercased message is searched for the listed phrases, and a null or blank message never
     * qualifies.
     */
    private fun shouldTryNextBaseForError(error: Throwable): Boolean {
        if (error is SocketTimeoutException || error is InterruptedIOException ||
            error is UnknownHostException || error is ConnectException || error is SocketException || error is SSLException
        ) {
            return true
        }
        val message = error.message?.trim()?.lowercase().orEmpty()
        if (message.isEmpty()) return false
        return listOf(
            "timeout",
            "timed out",
            "aborted",
            "canceled",
            "cancelled",
            "failed to connect",
            "unable to resolve host",
            "network is unreachable",
            "unexpected end of stream",
            "connection reset",
            "software caused connection abort",
        ).any(message::contains)
    }

    /**
     * Every email constant in the companion starts with this prefix, but the phone OTP paths do
     * not, so those keep the default timeout and local bases.
     */
    private fun isEmailAuthPath(path: String): Boolean {
        return path.startsWith("/auth/email/")
    }

    private fun requestTimeoutMillis(path: String): Int {
        return if (isEmailAuthPath(path)) REGISTER_REQUEST_TIMEOUT_MS else DEFAULT_REQUEST_TIMEOUT_MS
    }

    /**
     * Any other email-auth path gets the generic email-auth label.
     */
    private fun authActionLabel(path: String): String {
        return when (path) {
            SEND_EMAIL_CODE_PATH -> "邮箱验证码发送"
            REGISTER_EMAIL_PATH -> "邮箱注册"
            LOGIN_EMAIL_PATH -> "邮箱登录"
            SEND_RESET_EMAIL_CODE_PATH -> "密码重置验证码发送"
            RESET_EMAIL_PASSWORD_PATH -> "密码重置"
            else -> "邮箱认证"
        }
    }

    /**
     * Normalizes first, so a direct-IP value counts as remote because it maps to the default base.
     * Every other value, local or unknown, is rejected.
     */
    private fun isHttpsRemoteApiBase(value: String): Boolean {
        val normalized = normalizeApiBasePreference(value) ?: return false
        return normalized == DEFAULT_API_BASE || normalized == FALLBACK_API_BASE
    }

    /**
     * Email-auth paths name the action in the message. All other paths share one generic
     * no-backend message.
     */
    private fun fallbackRequestFailureMessage(path: String): String {
        return if (isEmailAuthPath(path)) {
            "${authActionLabel(path)}暂时无法连接服务器，请检查网络后重试"
        } else {
            "无法连接到后端服务"
        }
    }

    /**
     * Non-email paths pass through unchanged. For email paths, timeouts are checked before network
     * issues, so a message matching both gets the timeout text. For example, a
     * SocketTimeoutException on the login path becomes 邮箱登录请求超时，请检查网络后重试, with the original error
     * as its cause.
     */
    private fun normalizeRequestError(path: String, error: Throwable): Throwable {
        if (!isEmailAuthPath(path)) return error
        val actionLabel = authActionLabel(path)
        val message = error.message?.trim().orEmpty()
        val lowerMessage = message.lowercase()
        val isTimeoutError = error is SocketTimeoutException || error is InterruptedIOException ||
            listOf("timeout", "timed out", "aborted", "canceled", "cancelled").any(lowerMessage::contains)
        val isNetworkIssue = error is UnknownHostException || error is ConnectException || error is SocketException || error is SSLException ||
            listOf(
                "failed to connect",
                "unable to resolve host",
                "network is unreachable",
                "unexpected end of stream",
                "connection reset",
                "software caused connection abort",
            ).any(lowerMessage::contains)
        if (isTimeoutError) {
            return IllegalStateException("${actionLabel}请求超时，请检查网络后重试", error)
        }
        if (isNetworkIssue) {
            return IllegalStateException("${actionLabel}暂时无法连接服务器，请检查网络后重试", error)
        }
        // A remaining IOException whose message mentions "network" gets the same no-connection
        // text. Anything else, such as "请求失败: 503", is returned as is.
        if (error is IOException && lowerMessage.contains("network")) {
            return IllegalStateException("${actionLabel}暂时无法连接服务器，请检查网络后重试", error)
        }
        return error
    }

    /**
     * The token and preferred base are cleared in memory first, then both preference files are
     * wiped. Each preference and WebView step swallows its own failure, so the later steps still
     * run.
     */
    private fun clearLocalSessionState() {
        persistAuthToken(null)
        persistPreferredApiBase(null)
        runCatching {
            prefs.edit().clear().apply()
        }
        runCatching {
            securePrefs.edit().clear().apply()
        }
        clearWebViewSessionData()
    }

    /**
     * Each WebView store is cleared in its own runCatching, so a failure in one does not skip the
     * others.
     */
    private fun clearWebViewSessionData() {
        runCatching {
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
        }
        runCatching {
            WebStorage.getInstance().deleteAllData()
        }
        runCatching {
            val webViewDatabase = WebViewDatabase.getInstance(context)
            webViewDatabase.clearFormData()
            webViewDatabase.clearHttpAuthUsernamePassword()
        }
        runCatching {
            // deleteDatabase returns false when the file does not exist, so a missing file does
            // not throw.
            context.deleteDatabase("webview.db")
            context.deleteDatabase("webviewCache.db")
        }
    }

    /**
     * Updates the observable state and the secure store together, and putString with null removes
     * the key. The plain copy is always removed, and apply writes both files in the background.
     */
    private fun persistAuthToken(value: String?) {
        authToken = value
        securePrefs.edit().putString("auth_token", value).apply()
        prefs.edit().remove("auth_token").apply()
    }

    private fun persistPreferredApiBase(value: String?) {
        // Normalizing here means a direct-IP base is saved as the default base, and null removes
        // the stored key.
        val normalized = normalizeApiBasePreference(value)
        preferredApiBase = normalized
        prefs.edit().putString("preferred_api_base", normalized).apply()
    }

    private fun readResponse(connection: HttpURLConnection): String {
        // Reading responseCode sends the request if it has not gone yet. For status 400 and above,
        // errorStream may be null, which gives "" and is then treated as "{}".
        val stream: InputStream? = if (connection.responseCode >= 400) {
            connection.errorStream
        } else {
            connection.inputStream
        }
        if (stream == null) return ""
        return BufferedReader(InputStreamReader(stream)).use { reader -> reader.readText() }
    }

    // Prefers the secure store and migrates a token left in the plain preferences.
    private fun loadAuthToken(): String? {
        val secureToken = securePrefs.getString("auth_token", null)
        // A blank secure value counts as absent and falls through to the legacy check.
        if (!secureToken.isNullOrBlank()) {
            prefs.edit().remove("auth_token").apply()
            return secureToken
        }

        val legacyToken = prefs.getString("auth_token", null)
        if (!legacyToken.isNullOrBlank()) {
            // The legacy token is copied into the secure store and removed from the plain file, so
            // the migration happens at most once.
            securePrefs.edit().putString("auth_token", legacyToken).apply()
            prefs.edit().remove("auth_token").apply()
            return legacyToken
        }
        return null
    }
}
