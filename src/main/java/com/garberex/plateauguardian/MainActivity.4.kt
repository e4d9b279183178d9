/*
 * Hosts a web UI in a WebView and gives it a promise-based bridge to native features. The page
 * HTML is read from the app assets, and a script is injected ahead of its closing head tag before
 * it is loaded. Page calls go through handleNativeInvocation, which routes each one by method name
 * to a handler. Each handler finishes by resolving or rejecting the caller's request id. Window
 * insets are pushed the other way, into CSS variables and a DOM event, so the page can lay itself
 * out around system bars and the keyboard. Google sign-in and BLE permission choices are also
 * built here.
 */
package com.garberex.plateauguardian

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  companion object {
    /**
     * The injected script calls postMessage on a window property of this name, so it must match
     * the name the native message receiver is registered under.
     */
    private const val BRIDGE_NAME = "PGNativeShellBridge"
    /**
     * The window property that holds the runtime object for page code; the injected script defines
     * it once as non-writable and non-configurable.
     */
    private const val RUNTIME_GLOBAL_NAME = "__PGNativeShell"
    /**
     * The base URL the page is loaded under, so its relative asset paths resolve against this
     * host.
     */
    private const val ASSET_ROOT_URL = "https://appassets.guard/"
    private const val ASSET_ENTRY_URL = "https://appassets.guard/index.html"
  }

  private lateinit var webView: WebView
  private var googleSignInClient: GoogleSignInClient? = null
  /**
   * Holds the request id of the sign-in flow in progress. While it is non-null, any new
   * googleSignIn call is rejected.
   */
  private var pendingGoogleSignInRequestId: String? = null

  private lateinit var googleSignInLauncher: ActivityResultLauncher<Intent>

  /**
   * Both inset fields start as NONE, so a dispatch that runs before the first insets pass sends
   * all zeros.
   */
  private var latestSystemBarInsets: Insets = Insets.NONE
  private var latestImeInsets: Insets = Insets.NONE

  /**
   * Opens only tel, sms, smsto and mailto links. It returns false for a null uri, a missing
   * scheme, any other scheme, no matching handler, or a failed launch, so the caller can tell
   * whether the link was handled.
   */
  private fun openExternalSystemUrl(uri: Uri?): Boolean {
    val target = uri ?: return false
    val scheme = target.scheme?.lowercase(Locale.ROOT) ?: return false
    if (scheme !in setOf("tel", "sms", "smsto", "mailto")) {
      return false
    }

    // tel uses ACTION_DIAL, so the dialer opens with the number filled in rather than placing a
    // call.
    val intent = when (scheme) {
      "tel" -> Intent(Intent.ACTION_DIAL, target)
      "sms", "smsto", "mailto" -> Intent(Intent.ACTION_SENDTO, target)
      else -> Intent(Intent.ACTION_VIEW, target)
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // If resolveActivity throws, that is treated the same as finding no handler.
    val canResolve = runCatching {
      intent.resolveActivity(packageManager) != null
    }.getOrDefault(false)
    if (!canResolve) {
      Log.w("PlateauGuardian", "No system handler found for external scheme url: $target")
      return false
    }

    return runCatching {
      startActivity(intent)
      true
    }.getOrElse { error ->
      Log.w("PlateauGuardian", "Failed to open external scheme url: $target", error)
      false
    }
  }

  private fun configureWindowInsetBridge() {
    // Keeps the newest system bar and IME insets, then re-sends them to the page. The insets are
    // returned unconsumed, so other listeners still receive them.
    ViewCompat.setOnApplyWindowInsetsListener(webView) { _, windowInsets ->
      latestSystemBarInsets = windowInsets.getInsets(
        WindowInsetsCompat.Type.systemBars()
      )
      latestImeInsets = windowInsets.getInsets(
        WindowInsetsCompat.Type.ime()
      )
      dispatchWindowInsetsToJavaScript()
      windowInsets
    }

    // Posting waits until the view is attached before asking for insets. The direct dispatch makes
    // sure the page gets values even if no insets pass follows.
    webView.post {
      ViewCompat.requestApplyInsets(webView)
      dispatchWindowInsetsToJavaScript()
    }
  }

  private fun dispatchWindowInsetsToJavaScript() {
    // Densities below 1 are treated as 1, so a CSS value is never larger than the raw pixel count.
    val density = resources.displayMetrics.density.coerceAtLeast(1f)
    val safeTop = latestSystemBarInsets.top / density
    val safeRight = latestSystemBarInsets.right / density
    val safeBottom = latestSystemBarInsets.bottom / density
    val safeLeft = latestSystemBarInsets.left / density
    // The keyboard height is measured above the navigation bar so the two are not counted twice.
    // For example, an IME bottom of 900, a bar bottom of 120 and density 3 give 260px. Below zero
    // is clamped to 0.
    val imeBottom = max(
      latestImeInsets.bottom - latestSystemBarInsets.bottom,
      0
    ) / density

    val script = """
            (() => {
              const root = document.documentElement;
              if (!root) {
                return;
              }
              root.style.setProperty('--safe-area-inset-top', '${safeTop}px');
              root.style.setProperty('--safe-area-inset-right', '${safeRight}px');
              root.style.setProperty('--safe-area-inset-bottom', '${safeBottom}px');
              root.style.setProperty('--safe-area-inset-left', '${safeLeft}px');
              root.style.setProperty('--app-ime-bottom', '${imeBottom}px');
              window.dispatchEvent(new CustomEvent('pg-native-insets', {
                detail: {
                  safeTop: $safeTop,
                  safeRight: $safeRight,
                  safeBottom: $safeBottom,
                  safeLeft: $safeLeft,
                  imeBottom: $imeBottom
                }
              }));
            })();
        """.trimIndent()
    // evaluateJavascript must run on the UI thread, and this method can also be called from the
    // insets listener.
    webView.post {
      webView.evaluateJavascript(script, null)
    }
  }

  private fun loadBootstrapPage() {
    val html = assets.open("public/index.html").bufferedReader(Charsets.UTF_8).use { reader ->
      reader.readText()
    }
    val bootstrappedHtml = injectBridgeBootstrap(html)
    // The entry URL is passed as the history URL, so the page reports that address instead of a
    // data URL.
    webView.loadDataWithBaseURL(
      ASSET_ROOT_URL,
      bootstrappedHtml,
      "text/html",
      Charsets.UTF_8.name(),
      ASSET_ENTRY_URL
    )
  }

  private fun injectBridgeBootstrap(html: String): String {
    // The runtime keeps pending promises keyed by an id made from the timestamp plus random hex.
    // Native code settles a request by calling __resolve or __reject with that id. Ids that are
    // unknown or already settled are ignored, so a repeated reply does nothing. The early return
    // stops a second injection from replacing the runtime. The ${'$'} sequences produce a literal
    // dollar sign, so JavaScript rather than Kotlin interpolates the template literal.
    val bridgeScript =
      """
            <script>
            (() => {
              if (window.$RUNTIME_GLOBAL_NAME) {
                return;
              }
              const pending = new Map();
                const runtime = {
                  platform: 'android',
                  features: {
                    deviceInfo: true,
                  location: true,
                  googleSignIn: true,
                  ble: true,
                  speechToText: true,
                  screenControl: true,
                  notifications: true,
                },
                invoke(method, payload) {
                  return new Promise((resolve, reject) => {
                    const id = `${'$'}{Date.now()}-${'$'}{Math.random().toString(16).slice(2)}`;
                    pending.set(id, { resolve, reject });
                    window.$BRIDGE_NAME.postMessage(JSON.stringify({
                      id,
                      method,
                      payload: payload ?? null,
                    }));
                  });
                },
                __resolve(id, payload) {
                  const request = pending.get(id);
                  if (!request) {
                    return;
                  }
                  pending.delete(id);
                  request.resolve(payload);
                },
                __reject(id, message) {
                  const request = pending.get(id);
                  if (!request) {
                    return;
                  }
                  pending.delete(id);
                  request.reject(new Error(String(message || 'Native shell request failed.')));
                },
              };
              Object.defineProperty(window, '$RUNTIME_GLOBAL_NAME', {
                value: runtime,
                configurable: false,
                enumerable: false,
                writable: false,
              });
            })();
            </script>
            """.trimIndent()

    // The match is case-insensitive. If the page has no head close tag, the script is put in front
    // of all the HTML instead.
    return if (html.contains("</head>", ignoreCase = true)) {
      html.replace("</head>", "$bridgeScript</head>", ignoreCase = true)
    } else {
      bridgeScript + html
    }
  }

  private fun handleNativeInvocation(requestId: String, method: String, payload: Any?) {
    // A method name not listed here is rejected with that name in the message, so the page's
    // promise never hangs.
    when (method) {
      "getDeviceInfo" -> resolve(requestId, currentDeviceInfoPayload())
      "getCurrentPosition" -> handleCurrentPositionRequest(requestId)
      "requestLocationPermission" -> handleLocationPermissionRequest(requestId)
      "googleSignIn" -> handleGoogleSignInRequest(requestId, payload)
      "scanBleDevice" -> handleBleScanRequest(requestId)
      "connectBleDevice" -> handleBleConnectRequest(requestId, payload)
      "readBleTelemetry" -> handleBleReadTelemetryRequest(requestId, payload)
      "setBleOxygenFlowRate" -> handleBleSetOxygenFlowRequest(requestId, payload)
      "disconnectBleDevice" -> handleBleDisconnectRequest(requestId, payload)
      "recognizeSpeech" -> handleSpeechRecognitionRequest(requestId, payload)
      "requestScreenLock" -> handleScreenLockRequest(requestId)
      "getNotificationPermissionStatus" -> handleNotificationPermissionStatusRequest(requestId)
      "requestNotificationPermission" -> handleNotificationPermissionRequest(requestId)
      "showLocalNotification" -> handleShowLocalNotificationRequest(requestId, payload)
      else -> reject(requestId, "Unsupported native method: $method")
    }
  }

  private fun handleGoogleSignInRequest(requestId: String, payload: Any?) {
    if (pendingGoogleSignInRequestId != null) {
      reject(requestId, "当前已有 Google 登录流程正在进行，请稍后再试。")
      return
    }

    val availability = GoogleApiAvailability.getInstance()
    val playServicesStatus = availability.isGooglePlayServicesAvailable(this)
    // Any status other than SUCCESS is rejected, including states that Play services could fix by
    // updating.
    if (playServicesStatus != ConnectionResult.SUCCESS) {
      reject(requestId, "当前设备缺少可用的 Google Play 服务，无法使用 Google 登录。")
      return
    }

    // A payload that is not a JSON object gives null options, so the support helpers choose the
    // scopes and client ids.
    val options = payload as? JSONObject
    val scopes = GoogleSignInBridgeSupport.resolveRequestedScopes(options)
    val idTokenClientId = GoogleSignInBridgeSupport.resolveIdTokenClientId(options)
    val serverClientId = GoogleSignInBridgeSupport.resolveServerClientId(options)
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestEmail()
    if (idTokenClientId != null) {
      gso.requestIdToken(idTokenClientId)
    }
    if (serverClientId != null) {
      // The false argument means a refresh token is not forced each time the auth code is
      // requested.
      gso.requestServerAuthCode(serverClientId, false)
    }

    val scopeList = scopes.map { Scope(it) }
    // requestScopes takes its first scope separately from the rest, so an empty list cannot be
    // passed in and is skipped.
    if (scopeList.isNotEmpty()) {
      gso.requestScopes(scopeList.first(), *scopeList.drop(1).toTypedArray())
    }

    googleSignInClient = GoogleSignIn.getClient(this, gso.build())
    // The id is saved before launching. If the launch throws, the id and the client are both
    // cleared so later sign-in requests are not blocked.
    pendingGoogleSignInRequestId = requestId
    try {
      googleSignInLauncher.launch(googleSignInClient!!.signInIntent)
    } catch (error: Exception) {
      pendingGoogleSignInRequestId = null
      googleSignInClient = null
      reject(requestId, error.message ?: "Google 登录启动失败。")
    }
  }

  private fun googleSignInPayload(account: GoogleSignInAccount): JSONObject {
    // A blank id falls back to the trimmed email. If both are missing or blank, this throws
    // instead of returning an account with no identifier.
    val accountId = account.id?.trim()?.takeIf { it.isNotEmpty() }
      ?: account.email?.trim()?.takeIf { it.isNotEmpty() }
      ?: throw IllegalStateException("Google 返回的账号缺少可绑定的身份标识。")

    val authentication = JSONObject()
      .put("idToken", account.idToken ?: JSONObject.NULL)

    return JSONObject()
      .put("id", accountId)
      .put("email", account.email ?: JSONObject.NULL)
      .put("name", account.displayName ?: JSONObject.NULL)
      .put("imageUrl", toSafeString(account.photoUrl))
      .put("serverAuthCode", account.serverAuthCode ?: JSONObject.NULL)
      .put("authentication", authentication)
  }

  /**
   * Turns a sign-in status code into the message used for rejection. Codes not listed here include
   * the number, for example "code=8".
   */
  private fun googleSignInErrorMessage(statusCode: Int): String {
    return when (statusCode) {
      GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> "已取消 Google 登录。"
      CommonStatusCodes.NETWORK_ERROR -> "Google 登录网络异常，请确认网络后重试。"
      CommonStatusCodes.DEVELOPER_ERROR ->
        "Google 登录配置无效，请检查 Android OAuth Client 与 Server Client 配置。"

      else -> "Google 登录失败（code=$statusCode）。"
    }
  }

  /**
   * A null or blank uri becomes JSONObject.NULL, so the field is always present in the JSON.
   */
  private fun toSafeString(uri: Uri?): Any = uri?.toString()?.takeIf { it.isNotBlank() }
    ?: JSONObject.NULL


  private fun bluetoothAdapter() = getBluetoothManager().adapter

  /**
   * From Android 12 on, scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT, and connecting needs
   * only CONNECT. On older versions, scanning needs location permission and connecting needs
   * nothing, so the array is empty.
   */
  private fun blePermissions(forScan: Boolean): Array<String> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (forScan) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
      } else {
        arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
      }
    } else {
      if (forScan) {
        arrayOf(
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
        )
      } else {
        emptyArray()
      }
    }
  }

  /**
   * Returns the Bluetooth message if the list contains either Bluetooth permission, and the
   * location message otherwise, including for an empty list.
   */
  private fun blePermissionDeniedMessage(requiredPermissions: Array<String>): String {
    val needsBluetooth = requiredPermissions.any {
      it == Manifest.permission.BLUETOOTH_SCAN || it == Manifest.permission.BLUETOOTH_CONNECT
    }
    return if (needsBluetooth) "蓝牙权限未开启，无法连接高原智卫设备。" else "扫描蓝牙设备需要定位权限。"
  }

}
