/*
 * Hosts the app's WebView page and bridges its requests to Android permissions, speech input, file
 * picking, Google sign-in, screen-lock admin, location and Bluetooth LE. Each asynchronous request
 * is tracked in a pending field, usually a request id, that is set before an activity-result
 * launcher starts and is read and cleared in that launcher's callback, which then answers through
 * resolve or reject. The launchers are registered as property initializers, so they exist before
 * onCreate, as the Activity Result API requires. onCreate prepares the window, asset loader and
 * WebView in order, and onDestroy stops scanning and hands live BLE connections to a keep-alive
 * service.
 */
package com.garberex.plateauguardian

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.graphics.Insets
import androidx.core.os.CancellationSignal
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var assetLoader: WebViewAssetLoader
    private lateinit var webView: WebView

    /**
     * Each pending field holds at most one outstanding request of its kind, so a second request of
     * the same kind overwrites the first. Callbacks copy and clear the field before answering, so
     * a late or repeated result finds null and is ignored.
     */
    private var pendingPermissionRequestId: String? = null
    private var pendingCameraPermissionRequest: PermissionRequest? = null
    private var pendingAudioPermissionRequest: PermissionRequest? = null
    private var pendingNotificationPermissionRequestId: String? = null
    private var pendingFileChooserCallback: ValueCallback<Array<Uri>>? = null
    private var pendingSpeechRequestId: String? = null
    private var pendingSpeechConfig: SpeechRecognitionConfig? = null
    private var pendingCapturedReportUri: Uri? = null
    private var pendingGoogleSignInRequestId: String? = null
    private var pendingScreenLockRequestId: String? = null
    private var pendingLocationRequestId: String? = null
    private var pendingLocationCancellationSignal: CancellationSignal? = null
    private var pendingLocationTimeout: Runnable? = null
    private var pendingWebGeolocationCallback: GeolocationPermissions.Callback? = null
    private var pendingWebGeolocationOrigin: String? = null
    private var pendingBlePermissionRequestId: String? = null
    /**
     * The permissions the last BLE request asked for. The result callback re-checks exactly these
     * with areBlePermissionsGranted instead of reading the grants map.
     */
    private var pendingBlePermissions = emptyArray<String>()
    /**
     * Runs only after every permission in pendingBlePermissions is granted. On denial it is
     * dropped and the request is rejected.
     */
    private var pendingBlePermissionAction: (() -> Unit)? = null
    private var bleKeepAliveServiceRunning = false

    /**
     * BLE state maps are keyed by device id string, and LinkedHashMap keeps insertion order when
     * they are iterated.
     */
    private val discoveredBleDevices = LinkedHashMap<String, BluetoothDevice>()
    private val discoveredBleRssi = LinkedHashMap<String, Int>()
    private val pendingBleSessions = LinkedHashMap<String, BleConnectSession>()
    private val activeBleConnections = LinkedHashMap<String, BluetoothGatt>()
    private var activeBleScanRequestId: String? = null
    private var activeBleScanCallback: ScanCallback? = null
    private var activeBleScanTimeout: Runnable? = null
    private val pendingBleControlWrites = LinkedHashMap<String, String>()
    private val lastBleTelemetryPayloads = LinkedHashMap<String, JSONObject>()
    private val liveBleTelemetry = LinkedHashMap<String, LinkedHashMap<String, Any>>()

    /**
     * Both stay Insets.NONE until the first inset update arrives.
     */
    private var latestSystemBarInsets: Insets = Insets.NONE
    private var latestImeInsets: Insets = Insets.NONE

    /**
     * Looked up on first use rather than at construction, when the activity has no context yet.
     */
    private val bluetoothManager: BluetoothManager by lazy {
        getSystemService(BluetoothManager::class.java)
    }
    private val locationManager: LocationManager by lazy {
        getSystemService(LocationManager::class.java)
    }
    /**
     * selectLocationProvider runs once, on first access, and its choice is kept for the activity's
     * lifetime.
     */
    private val locationProvider: NativeLocationProvider by lazy {
        selectLocationProvider()
    }
    private var googleSignInClient: GoogleSignInClient? = null

    /**
     * One callback serves up to three waiters: a WebView geolocation prompt, a plain permission
     * request id, and a pending location fetch. Either fine or coarse counts as granted. For
     * example, fine denied and coarse granted gives granted = true.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val granted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true || grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            val requestId = pendingPermissionRequestId
            val currentLocationRequestId = pendingLocationRequestId
            // pendingLocationRequestId is not cleared here. On grant the fetch continues under the
            // same id, and on denial clearPendingLocationRequestTracking clears it.
            pendingPermissionRequestId = null

            pendingWebGeolocationCallback?.let { callback ->
                val origin = pendingWebGeolocationOrigin
                pendingWebGeolocationCallback = null
                pendingWebGeolocationOrigin = null
                // The WebView callback is answered only when an origin was recorded. The final
                // false asks the WebView not to retain the decision, so the page is asked again
                // next time.
                if (!origin.isNullOrBlank()) {
                    callback.invoke(origin, granted, false)
                }
            }

            if (requestId != null) {
                resolve(requestId, JSONObject().put("status", if (granted) "granted" else "denied"))
            }

            if (currentLocationRequestId != null) {
                if (granted) {
                    locationProvider.getCurrentPosition(this, currentLocationRequestId)
                } else {
                    clearPendingLocationRequestTracking()
                    reject(currentLocationRequestId, "Location permission is denied.")
                }
            }
        }

    /**
     * Answers a WebView camera request and grants only the video-capture resource, even if the
     * page asked for more.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val request = pendingCameraPermissionRequest
            pendingCameraPermissionRequest = null

            if (request == null) {
                return@registerForActivityResult
            }

            if (granted) {
                request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            } else {
                request.deny()
            }
        }

    /**
     * Always resolves, never rejects, because a denial is reported as a "denied" status in the
     * payload.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val requestId = pendingNotificationPermissionRequestId
            pendingNotificationPermissionRequestId = null
            if (requestId == null) {
                return@registerForActivityResult
            }
            resolve(requestId, notificationPermissionPayload(if (granted) "granted" else "denied"))
        }

    /**
     * Mirrors the camera launcher for a WebView microphone request and grants only audio capture.
     */
    private val audioCapturePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val request = pendingAudioPermissionRequest
            pendingAudioPermissionRequest = null

            if (request == null) {
                return@registerForActivityResult
            }

            if (granted) {
                request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            } else {
                request.deny()
            }
        }

    private val speechPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val requestId = pendingSpeechRequestId
            val config = pendingSpeechConfig
            // A missing id or config means nothing is waiting, so both fields are reset together
            // and the result is dropped.
            if (requestId == null || config == null) {
                pendingSpeechRequestId = null
                pendingSpeechConfig = null
                return@registerForActivityResult
            }

            if (!granted) {
                pendingSpeechRequestId = null
                pendingSpeechConfig = null
                reject(requestId, "麦克风权限未开启，无法语音输入。")
                return@registerForActivityResult
            }

            // On grant, both pending fields are kept because launchSpeechRecognizer and
            // speechRecognizerLauncher still need them.
            launchSpeechRecognizer(requestId, config)
        }

    private val blePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val requestId = pendingBlePermissionRequestId
            val action = pendingBlePermissionAction
            pendingBlePermissionRequestId = null
            pendingBlePermissionAction = null

            if (requestId == null || action == null) {
                return@registerForActivityResult
            }

            val requiredPermissions = pendingBlePermissions
            val allGranted = areBlePermissionsGranted(requiredPermissions)
            if (!allGranted) {
                reject(requestId, blePermissionDeniedMessage(requiredPermissions))
                return@registerForActivityResult
            }

            action()
        }

    private val speechRecognizerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val requestId = pendingSpeechRequestId
            pendingSpeechRequestId = null
            pendingSpeechConfig = null
            if (requestId == null) {
                return@registerForActivityResult
            }

            if (result.resultCode != Activity.RESULT_OK) {
                reject(requestId, "已取消语音输入。")
                return@registerForActivityResult
            }

            // Takes the first recognized alternative and trims it. Missing data, a missing extra
            // or an empty list all become an empty string and are rejected below.
            val transcript = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.trim()
                .orEmpty()

            if (transcript.isBlank()) {
                reject(requestId, "未识别到清晰语音，请重试。")
                return@registerForActivityResult
            }

            resolve(requestId, JSONObject().put("text", transcript))
        }

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = pendingFileChooserCallback
            val capturedReportUri = pendingCapturedReportUri
            pendingFileChooserCallback = null
            pendingCapturedReportUri = null

            if (callback == null) {
                return@registerForActivityResult
            }

            // Prefers URIs parsed from the chooser's result. A camera capture writes into the
            // prepared pendingCapturedReportUri and may return no URI, so that URI is used only on
            // RESULT_OK. Otherwise null tells the WebView the choice was cancelled, and the
            // callback is always answered.
            val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            when {
                !uris.isNullOrEmpty() -> callback.onReceiveValue(uris)
                result.resultCode == Activity.RESULT_OK && capturedReportUri != null -> callback.onReceiveValue(arrayOf(capturedReportUri))
                else -> callback.onReceiveValue(null)
            }
        }

    private val googleSignInLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val requestId = pendingGoogleSignInRequestId
            pendingGoogleSignInRequestId = null
            if (requestId == null) {
                return@registerForActivityResult
            }

            // Only a cancel with no data counts as the user backing out. A cancel that carries
            // data goes on to getSignedInAccountFromIntent, which reports the failure through
            // ApiException and its status code.
            if (result.resultCode == Activity.RESULT_CANCELED && result.data == null) {
                reject(requestId, "已取消 Google 登录。")
                return@registerForActivityResult
            }

            // ApiException is caught first so its status code can be mapped. Any other exception
            // falls back to its own message or a generic one.
            try {
                val account = GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)!!
                resolve(requestId, googleSignInPayload(account))
            } catch (error: ApiException) {
                reject(requestId, googleSignInErrorMessage(error.statusCode))
            } catch (error: Exception) {
                reject(requestId, error.message ?: "Google 登录失败，请稍后重试。")
            }
        }

    /**
     * The result code is ignored, and the outcome comes from isScreenLockAdminActive. Both
     * branches resolve rather than reject, telling the page through requiresActivation whether
     * admin activation is still missing.
     */
    private val screenLockPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val requestId = pendingScreenLockRequestId
            pendingScreenLockRequestId = null
            if (requestId == null) {
                return@registerForActivityResult
            }

            if (isScreenLockAdminActive()) {
                resolve(
                    requestId,
                    JSONObject()
                        .put("status", "ready")
                        .put("requiresActivation", false)
                        .put("message", "系统熄屏授权已开启，可进入熄屏守护页手动使用。"),
                )
            } else {
                resolve(
                    requestId,
                    JSONObject()
                        .put("status", "denied")
                        .put("requiresActivation", true)
                        .put("message", "系统锁屏权限未开启，已回退到应用内熄屏守护。"),
                )
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ""
        actionBar?.hide()
        window.statusBarColor = Color.TRANSPARENT
        // Lets content draw behind the system bars. Status-bar icons are set light and
        // navigation-bar icons dark to match the page behind them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = true
        }
        setContentView(R.layout.activity_main)

        // Serves app assets under the appassets.guard domain through GuardAssetsPathHandler. It is
        // assigned before configureWebView and loadBootstrapPage run, because the lateinit would
        // throw if read earlier.
        assetLoader = WebViewAssetLoader.Builder()
            .setDomain("appassets.guard")
            .addPathHandler("/", GuardAssetsPathHandler(assets))
            .build()

        webView = findViewById(R.id.native_webview)

        // The notification channel is created before the page loads, so it already exists when the
        // page first asks for notifications.
        ensureNotificationChannel()
        configureWebView()
        configureWindowInsetBridge()
        loadBootstrapPage()
    }

    override fun onDestroy() {
        // Scanning is stopped whether or not connections stay open.
        stopActiveBleScan()

        // With no connected GATT, half-finished sessions are cleaned up and the service stopped.
        // With connections open, the keep-alive service is started so they can outlive the
        // activity. The keys are copied with toList so cleanupBleConnection can change
        // pendingBleSessions while the loop runs.
        if (activeBleConnections.isEmpty()) {
            pendingBleSessions.keys.toList().forEach { deviceId ->
                cleanupBleConnection(deviceId)
            }
            stopBleKeepAliveService()
        } else {
            startBleKeepAliveServiceIfNeeded()
        }

        // A chooser still open when the activity is destroyed is answered with null, so the
        // WebView is not left waiting for a file.
        pendingFileChooserCallback?.onReceiveValue(null)
        pendingFileChooserCallback = null
        pendingCapturedReportUri = null

        super.onDestroy()
    }
}
