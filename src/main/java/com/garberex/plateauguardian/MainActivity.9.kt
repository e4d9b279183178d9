/*
 * Answers native requests from the web page in the WebView. Each handler takes a request id, does
 * one task (reading the newest cached location, checking or requesting device-admin screen lock,
 * checking or requesting notification permission, or posting a local notification), and settles
 * the call through resolve or reject. Both of those feed dispatchToJavaScript, which calls
 * window.__PGNativeShell.__resolve or __reject with the quoted id and a payload literal. Calls
 * from the page come in through PgNativeShellBridge.postMessage and reach handleNativeInvocation
 * on the UI thread only while the page URL passes isTrustedShellUrl. The two pending-id fields
 * allow at most one open permission prompt of each kind.
 */
package com.garberex.plateauguardian

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

// This file shows part 8 of the MainActivity class: the helpers that answer the web shell with
// location, screen-lock, notification and JavaScript-dispatch results, plus the inner JavaScript bridge.
// Members used here but declared in other parts of the class:
//   private fun getLocationManager(): LocationManager
//   private fun isTrustedShellUrl(url: String?): Boolean
//   private fun handleNativeInvocation(requestId: String, method: String, payload: Any?)
//   private fun clearPendingLocationRequestTracking()
class MainActivity : ComponentActivity() {
    /**
     * Must be assigned before handleNotificationPermissionRequest reaches launch. An unassigned
     * lateinit throws there, and that method's catch turns the throw into an "unsupported" answer.
     */
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var screenLockPermissionLauncher: ActivityResultLauncher<Intent>
    /**
     * Holds the id of the notification-permission request that is waiting for the launcher result.
     * Null means no prompt is open. It is set just before launch and cleared again if launch
     * throws.
     */
    private var pendingNotificationPermissionRequestId: String? = null
    /**
     * Holds the id of the screen-lock request waiting on the device-admin prompt. While it is set,
     * every further screen-lock request gets an error status instead of a second prompt.
     */
    private var pendingScreenLockRequestId: String? = null
    private lateinit var webView: WebView

    /**
     * Answers with the freshest cached fix across the GPS, network and passive providers. A
     * provider that throws or has no fix adds nothing to the list. For example, a GPS fix with
     * time 1000 and a network fix with time 5000 send back the network fix. The response carries
     * providerName as passed in, not the provider of the chosen fix.
     */
    private fun resolveLastKnownLocationOrReject(requestId: String, providerName: String) {
        // Tracking is cleared first, so it is cleared on the reject path as well as on success.
        clearPendingLocationRequestTracking()
        val candidates = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).mapNotNull { provider ->
            runCatching { getLocationManager().getLastKnownLocation(provider) }.getOrNull()
        }

        // maxByOrNull returns null for an empty list, which happens when no provider had a fix.
        val bestLocation = candidates.maxByOrNull { it.time }
        if (bestLocation == null) {
            reject(requestId, "No location data is available.")
            return
        }

        resolve(requestId, locationPayload(bestLocation, providerName))
    }

    private fun locationPermissionPayload(granted: Boolean): JSONObject {
        return JSONObject().put("status", if (granted) "granted" else "denied")
    }

    /**
     * Builds an object shaped like a browser geolocation position. The timestamp is the time of
     * answering, not location.time. Values the fix lacks are sent as JSON null rather than left
     * out.
     */
    private fun locationPayload(location: Location, providerName: String): JSONObject {
        return JSONObject()
            .put("timestamp", System.currentTimeMillis())
            .put("provider", providerName)
            .put(
                "coords",
                JSONObject()
                    .put("latitude", location.latitude)
                    .put("longitude", location.longitude)
                    .put("accuracy", location.accuracy.toDouble())
                    .put("altitude", if (location.hasAltitude()) location.altitude else JSONObject.NULL)
                    .put(
                        "altitudeAccuracy",
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
                            // The SDK check comes first, so the short-circuit keeps
                            // hasVerticalAccuracy and verticalAccuracyMeters from running below
                            // API 26.
                            location.verticalAccuracyMeters.toDouble()
                        } else {
                            JSONObject.NULL
                        }
                    )
                    .put("heading", if (location.hasBearing()) location.bearing.toDouble() else JSONObject.NULL)
                    .put("speed", if (location.hasSpeed()) location.speed.toDouble() else JSONObject.NULL)
            )
    }

    /**
     * The same component is used for the active-admin check and for the activation prompt, so the
     * two always refer to the same receiver.
     */
    private fun screenLockAdminComponent(): ComponentName {
        return ComponentName(this, GuardDeviceAdminReceiver::class.java)
    }

    private fun devicePolicyManager(): DevicePolicyManager? {
        return getSystemService(DevicePolicyManager::class.java)
    }

    private fun isScreenLockAdminActive(): Boolean {
        // A missing policy service counts as not active.
        val manager = devicePolicyManager() ?: return false
        return manager.isAdminActive(screenLockAdminComponent())
    }

    /**
     * Always resolves and never rejects. Success, a missing service and a failure are told apart
     * only by the status field.
     */
    private fun lockScreenNow(requestId: String) {
        val manager = devicePolicyManager()
        if (manager == null) {
            resolve(
                requestId,
                JSONObject()
                    .put("status", "unavailable")
                    .put("message", "当前系统不支持锁屏控制，已回退到应用内焄屏守护。")
            )
            return
        }

        // lockNow throws when this app is not an active admin. runCatching turns that throw into
        // an "error" status with the exception message.
        runCatching { manager.lockNow() }
            .onSuccess {
                resolve(requestId, JSONObject().put("status", "locked"))
            }
            .onFailure { error ->
                resolve(
                    requestId,
                    JSONObject()
                        .put("status", "error")
                        .put("message", error.message ?: "系统锁屏失败，已回退到应用内焄屏守护。")
                )
            }
    }

    /**
     * Leads to one of three outcomes: "ready" if admin is already active, an error if a prompt is
     * open, or a new prompt. On the prompt path nothing is resolved here. The id stays in
     * pendingScreenLockRequestId so the launcher result can answer it.
     */
    private fun handleScreenLockRequest(requestId: String) {
        if (isScreenLockAdminActive()) {
            resolve(
                requestId,
                JSONObject()
                    .put("status", "ready")
                    .put("requiresActivation", false)
                    .put("message", "系统焄屏授权已开启，可进入焄屏守护页手动使用。")
            )
            return
        }

        // Repeating the same id while a prompt is open also gets this error, unlike the
        // notification path.
        if (pendingScreenLockRequestId != null) {
            resolve(
                requestId,
                JSONObject()
                    .put("status", "error")
                    .put("message", "系统锁屏授权正在进行中，请稍后再试。")
            )
            return
        }

        // Set before launch so the id is in place when the result arrives. It is reset in the
        // catch so a failed launch does not block later requests.
        pendingScreenLockRequestId = requestId
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, screenLockAdminComponent())
            .putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "开启后可用于快速锁屏并进入焄屏守护。"
            )

        try {
            screenLockPermissionLauncher.launch(intent)
        } catch (error: Exception) {
            pendingScreenLockRequestId = null
            resolve(
                requestId,
                JSONObject()
                    .put("status", "unavailable")
                    .put("message", error.message ?: "当前系统无法发起锁屏授权。")
            )
        }
    }

    /**
     * Notification channels exist only from API 26. Calling this again with the same id does not
     * add a second channel.
     */
    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            "guard_reminders",
            "守护提醒",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "用于高原守护提醒、异常提示与焄屏守护消息。"
            enableVibration(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(channel)
    }

    private fun handleNotificationPermissionStatusRequest(requestId: String) {
        resolve(requestId, notificationPermissionPayload())
    }

    /**
     * Below API 33 there is no runtime permission to ask for, so the current status is reported as
     * is. From 33 onward, only "default" (permission not yet granted) goes on to a prompt.
     */
    private fun handleNotificationPermissionRequest(requestId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            resolve(requestId, notificationPermissionPayload())
            return
        }

        val currentStatus = resolveNotificationPermissionStatus()
        if (currentStatus == "granted" || currentStatus == "denied") {
            resolve(requestId, notificationPermissionPayload(currentStatus))
            return
        }

        // A repeat of the pending id itself is let through and launches again. Only a different id
        // is rejected.
        if (pendingNotificationPermissionRequestId != null && pendingNotificationPermissionRequestId != requestId) {
            reject(requestId, "当前已有通知权限申请正在进行，请稍后再试。")
            return
        }

        pendingNotificationPermissionRequestId = requestId
        try {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } catch (_: Exception) {
            pendingNotificationPermissionRequestId = null
            resolve(requestId, notificationPermissionPayload("unsupported"))
        }
    }

    /**
     * Posts a notification only when the status is "granted". Any other status is sent back
     * unchanged. Title falls back to the app name, body falls back to the title, and a blank tag
     * becomes null. For example, a payload of {"title":"  "} gives the app name as both title and
     * body.
     */
    private fun handleShowLocalNotificationRequest(requestId: String, payload: Any?) {
        val permissionStatus = resolveNotificationPermissionStatus()
        if (permissionStatus != "granted") {
            resolve(requestId, JSONObject().put("status", permissionStatus))
            return
        }

        ensureNotificationChannel()

        val source = payload as? JSONObject
        // optString returns an empty string for a missing key, so a missing title and a blank
        // title both fall back.
        val title = source?.optString("title")?.trim().orEmpty().ifBlank { getString(R.string.app_name) }
        val body = source?.optString("body")?.trim().orEmpty().ifBlank { title }
        val tag = source?.optString("tag")?.trim().orEmpty().ifBlank { null }
        // All notifications share one PendingIntent, because the request code is always 0 and
        // FLAG_UPDATE_CURRENT reuses the entry. Tapping one reopens the launcher activity on top
        // of the existing task.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        val pendingIntent = launchIntent?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // Equal tags give equal ids, so a later notification replaces an earlier one with the same
        // tag. Without a tag, the mask keeps the low 31 bits of the clock so the id is never
        // negative. For example, 0x180000005 becomes 5.
        val notificationId = tag?.hashCode() ?: (System.currentTimeMillis() and 0x7fffffffL).toInt()
        // An icon value of 0 means the app declares no icon, so a system drawable is used instead.
        val smallIcon = applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info

        try {
            val builder = NotificationCompat.Builder(this, "guard_reminders")
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)

            if (pendingIntent != null) {
                builder.setContentIntent(pendingIntent)
            }

            NotificationManagerCompat.from(this).notify(tag, notificationId, builder.build())
            resolve(requestId, JSONObject().put("status", "shown"))
        } catch (_: SecurityException) {
            resolve(requestId, JSONObject().put("status", "denied"))
        } catch (error: Exception) {
            Log.w(
                "PlateauGuardian",
                "Failed to show local notification.",
                error
            )
            resolve(requestId, JSONObject().put("status", "error"))
        }
    }

    private fun notificationPermissionPayload(status: String? = null): JSONObject {
        return JSONObject().put("status", status ?: resolveNotificationPermissionStatus())
    }

    /**
     * Below API 33, the system notification switch decides "granted" or "denied". From 33 onward,
     * the permission plus the switch gives "granted", the permission without the switch gives
     * "denied", and no permission gives "default" whatever the switch says.
     */
    private fun resolveNotificationPermissionStatus(): String {
        val systemNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return if (systemNotificationsEnabled) "granted" else "denied"
        }

        val permissionGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        return if (permissionGranted && systemNotificationsEnabled) {
            "granted"
        } else if (permissionGranted && !systemNotificationsEnabled) {
            "denied"
        } else {
            "default"
        }
    }

    private fun resolve(requestId: String, payload: Any?) {
        dispatchToJavaScript("__resolve", requestId, payload)
    }

    private fun reject(requestId: String, message: String) {
        dispatchToJavaScript("__reject", requestId, message)
    }

    private fun dispatchToJavaScript(functionName: String, requestId: String, payload: Any?) {
        // The literal must be a valid JavaScript expression. Strings, and any other object after
        // toString, are quoted by JSONObject.quote. For example, "ok" becomes "\"ok\"" while 5 and
        // true pass through bare.
        val payloadLiteral = when (payload) {
            null -> "null"
            is JSONObject -> payload.toString()
            is String -> JSONObject.quote(payload)
            is Number, is Boolean -> payload.toString()
            else -> JSONObject.quote(payload.toString())
        }

        // functionName is pasted in raw and is only ever one of the two fixed names. If the
        // runtime object or function is missing, the script returns and the answer is dropped
        // without notice.
        val script = """
            (() => {
              const runtime = window.__PGNativeShell;
              if (!runtime || typeof runtime.$functionName !== 'function') {
                return;
              }
              runtime.$functionName(${JSONObject.quote(requestId)}, $payloadLiteral);
            })();
        """.trimIndent()

        // evaluateJavascript must run on the WebView's thread. Posting lets resolve and reject be
        // called from any thread.
        webView.post {
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Methods exposed with JavascriptInterface run on a WebView background thread, not the UI
     * thread.
     */
    private inner class PgNativeShellBridge {
        @JavascriptInterface
        fun postMessage(rawMessage: String?) {
            if (rawMessage.isNullOrBlank()) {
                return
            }

            try {
                // Malformed JSON throws here and falls into the catch below without any answer.
                val message = JSONObject(rawMessage)
                val requestId = message.optString("id")
                val method = message.optString("method")
                val payload = message.opt("payload")

                // Without an id there is nothing to answer, so the call is dropped without notice.
                if (requestId.isBlank() || method.isBlank()) {
                    return
                }

                // The URL check runs on the UI thread when the block executes, not when the
                // message arrived. If the page has navigated to an untrusted URL by then, the call
                // is dropped without an answer.
                runOnUiThread {
                    if (!isTrustedShellUrl(webView.url)) {
                        return@runOnUiThread
                    }
                    handleNativeInvocation(requestId, method, payload)
                }
            } catch (_: Throwable) {
                // Ignore malformed calls from the page.
            }
        }
    }
}
