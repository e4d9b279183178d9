/*
 * Hosts the app's web shell in a WebView and connects its pages to Android. Resources are served
 * through assetLoader, and main-frame navigation is limited to trusted shell URLs. Camera,
 * microphone, geolocation and file-chooser requests from the page are turned into Android
 * permission prompts and activity launches. Each asynchronous request parks its WebView callback
 * in a pending field, and the matching result handler reads and clears that field before
 * answering, so at most one request of each kind waits and a newer one settles the older first.
 * Both lateinit fields must be assigned first: webView before configureWebView runs, assetLoader
 * before the first request is intercepted.
 */
package com.garberex.plateauguardian

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import java.io.File
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * Answers every resource request from the WebView; when it returns null, the WebView loads the
     * URL itself.
     */
    private lateinit var assetLoader: WebViewAssetLoader

    private lateinit var webView: WebView

    /**
     * Every path that replaces or drops this callback answers it first, with null meaning nothing
     * was chosen.
     */
    private var pendingFileChooserCallback: ValueCallback<Array<Uri>>? = null

    private var pendingAudioPermissionRequest: PermissionRequest? = null

    private var pendingCameraPermissionRequest: PermissionRequest? = null

    /**
     * Content URI of the temp JPEG that a camera intent writes to, returned as the chooser result
     * when the capture activity reports OK without data.
     */
    private var pendingCapturedReportUri: Uri? = null

    /**
     * While this is non-null, a new geolocation prompt only replaces the pending callback and does
     * not launch another location prompt.
     */
    private var pendingPermissionRequestId: String? = null

    /**
     * The callback and its origin wait together for the Android location prompt; an older pair is
     * answered with false before being overwritten.
     */
    private var pendingWebGeolocationCallback: GeolocationPermissions.Callback? = null

    private var pendingWebGeolocationOrigin: String? = null

    /**
     * Lets the recreate after a renderer loss run on a later main-loop turn instead of inside the
     * WebView callback.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The pending request is read and cleared before it is answered, so a repeated result cannot
     * answer it twice. A null request, for example one already denied by a newer request, ends
     * here. A grant allows only video capture, matching the single-resource path that launched
     * this prompt.
     */
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = pendingCameraPermissionRequest
        pendingCameraPermissionRequest = null
        request ?: return@registerForActivityResult

        if (!granted) {
            request.deny()
            return@registerForActivityResult
        }

        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
    }

    /**
     * Same read-clear-answer order as the camera launcher, but it grants only audio capture.
     */
    private val audioCapturePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = pendingAudioPermissionRequest
        pendingAudioPermissionRequest = null
        request ?: return@registerForActivityResult

        if (!granted) {
            request.deny()
            return@registerForActivityResult
        }

        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
    }

    /**
     * Picked URIs from the result intent take priority. If there are none but a capture file was
     * prepared, that file is returned, and a cancelled result gives null. Example: the camera
     * returns RESULT_OK with null data, parseResult yields nothing, so the callback receives the
     * temp JPEG's URI.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = pendingFileChooserCallback
        pendingFileChooserCallback = null
        val value = when (result.resultCode) {
            RESULT_OK -> {
                val directData = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                    .orEmpty()
                    .filterNotNull()
                    .toTypedArray()
                when {
                    directData.isNotEmpty() -> directData
                    pendingCapturedReportUri != null -> arrayOf(pendingCapturedReportUri!!)
                    else -> null
                }
            }
            else -> null
        }
        // Cleared on every result so a later chooser never returns a stale capture file.
        pendingCapturedReportUri = null
        // The callback is null if it was already answered elsewhere; the value is then dropped.
        callback?.onReceiveValue(value)
    }

    /**
     * The chrome client turns page permission and chooser requests into Android prompts, and the
     * view client handles loading, navigation limits and renderer recovery.
     */
    private fun configureWebView() {
        webView.setBackgroundColor(Color.WHITE)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // A page loaded over https cannot pull in http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = false
            setGeolocationEnabled(true)
            useWideViewPort = true
            loadWithOverviewMode = false
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            setTextZoom(100)
            // file and content URLs are blocked; bundled files are reached through assetLoader
            // instead.
            allowFileAccess = false
            allowContentAccess = false
        }
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false

        // Page script sees this object as the global PGNativeShellBridge.
        webView.addJavascriptInterface(
            PgNativeShellBridge(),
            "PGNativeShellBridge",
        )

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Work is moved to the UI thread because it reads and writes the pending fields
                // and launches permission prompts.
                runOnUiThread {
                    if (!isTrustedShellUrl(request.origin?.toString())) {
                        request.deny()
                        return@runOnUiThread
                    }

                    // Other resources are denied when asked for alone; when they come with camera
                    // or audio, only the capture resources are ever granted.
                    val wantsCameraCapture = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    val wantsAudioCapture = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    if (!wantsCameraCapture && !wantsAudioCapture) {
                        request.deny()
                        return@runOnUiThread
                    }

                    // Combined requests are only granted when both permissions are already held.
                    if (wantsCameraCapture && wantsAudioCapture) {
                        val hasCamera = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        val hasAudio = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        if (hasCamera && hasAudio) {
                            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        } else {
                            request.deny()
                        }
                        return@runOnUiThread
                    }

                    if (wantsCameraCapture) {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                            return@runOnUiThread
                        }

                        // An older camera request still waiting on the prompt is denied so it is
                        // not left unanswered when the field is overwritten.
                        pendingCameraPermissionRequest?.deny()
                        pendingCameraPermissionRequest = request
                        try {
                            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        } catch (error: Exception) {
                            // If the prompt cannot be launched, the request is denied at once
                            // instead of staying pending forever.
                            pendingCameraPermissionRequest = null
                            request.deny()
                            Log.w("PlateauGuardian", "Failed to launch camera permission prompt.", error)
                        }
                        return@runOnUiThread
                    }

                    // Reaching here means only audio was requested.
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        return@runOnUiThread
                    }

                    // As with the camera path, a waiting audio request is denied before it is
                    // replaced.
                    pendingAudioPermissionRequest?.deny()
                    pendingAudioPermissionRequest = request
                    try {
                        audioCapturePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    } catch (error: Exception) {
                        pendingAudioPermissionRequest = null
                        request.deny()
                        Log.w("PlateauGuardian", "Failed to launch audio permission prompt.", error)
                    }
                }
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback,
            ) {
                runOnUiThread {
                    if (!isTrustedShellUrl(origin)) {
                        callback.invoke(origin, false, false)
                        return@runOnUiThread
                    }

                    if (hasLocationPermission()) {
                        callback.invoke(origin, true, false)
                        return@runOnUiThread
                    }

                    // Reject any earlier prompt that is still waiting before replacing it.
                    pendingWebGeolocationCallback?.let {
                        // A blank saved origin skips the answer, and the old callback is simply
                        // replaced.
                        if (!pendingWebGeolocationOrigin.isNullOrBlank()) {
                            it.invoke(pendingWebGeolocationOrigin, false, false)
                        }
                    }
                    pendingWebGeolocationOrigin = origin
                    pendingWebGeolocationCallback = callback

                    if (pendingPermissionRequestId == null) {
                        launchLocationPermissionPrompt()
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                // A chooser still open from before is answered with null before the new one is
                // tracked.
                pendingFileChooserCallback?.onReceiveValue(null)
                pendingFileChooserCallback = filePathCallback
                pendingCapturedReportUri = null

                // Without an intent the request ends at once with null, and false is returned.
                val intent = buildReportFileChooserIntent(fileChooserParams) ?: run {
                    pendingFileChooserCallback = null
                    filePathCallback.onReceiveValue(null)
                    return false
                }

                return try {
                    fileChooserLauncher.launch(intent)
                    true
                } catch (error: Exception) {
                    Log.w("PlateauGuardian", "Failed to launch WebView file chooser.", error)
                    pendingFileChooserCallback = null
                    pendingCapturedReportUri = null
                    filePathCallback.onReceiveValue(null)
                    false
                }
            }
        }

        webView.webViewClient = object : WebViewClientCompat() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

            override fun shouldInterceptRequest(
                view: WebView,
                url: String,
            ): WebResourceResponse? = assetLoader.shouldInterceptRequest(url.toUri())

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // URLs that openExternalSystemUrl accepts are consumed, and the WebView stays on
                // its current page.
                if (openExternalSystemUrl(request.url)) {
                    return true
                }
                // Subframes load freely; only top-level navigation is limited. Example: a
                // main-frame link to another https host is blocked, while the same URL in an
                // iframe loads.
                if (!request.isForMainFrame) {
                    return false
                }
                return !isTrustedShellUrl(request.url.toString())
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String,
            ): Boolean {
                // This string variant has no frame information, so every URL it sees is checked as
                // if it were top-level.
                val uri = url.toUri()
                if (openExternalSystemUrl(uri)) {
                    return true
                }
                return !isTrustedShellUrl(url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Runs after every finished load, including reloads, so each new document receives
                // the current insets.
                dispatchWindowInsetsToJavaScript()
                ViewCompat.requestApplyInsets(view)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceErrorCompat,
            ) {
                super.onReceivedError(view, request, error)
                // Subresource failures are ignored; main-frame failures are only logged, and
                // nothing is shown to the user.
                if (!request.isForMainFrame) return

                val code = error.errorCode
                val description = error.description
                val failingUrl = request.url
                Log.w(
                    "PlateauGuardian",
                    "Main frame load error: code=$code desc=$description url=$failingUrl",
                )
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Only main-frame HTTP error statuses are logged.
                if (!request.isForMainFrame) return

                Log.w(
                    "PlateauGuardian",
                    "Main frame HTTP error: status=${errorResponse.statusCode} reason=${errorResponse.reasonPhrase} url=${request.url}",
                )
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                Log.e(
                    "PlateauGuardian",
                    "WebView renderer exited: didCrash=${detail.didCrash()} priority=${detail.rendererPriorityAtExit()}",
                )
                // The recreate is posted and skipped if the activity is already finishing or
                // destroyed. Returning true tells the WebView the app handled the loss, so the app
                // process is not killed with the renderer.
                mainHandler.post {
                    if (!isFinishing && !isDestroyed) {
                        Toast.makeText(this@MainActivity, "页面已恢复，请稍候。", Toast.LENGTH_SHORT).show()
                        recreate()
                    }
                }
                return true
            }
        }
    }

    private fun buildReportFileChooserIntent(params: WebChromeClient.FileChooserParams): Intent? {
        // Accept types are trimmed, lowercased and stripped of blanks. Example: [" Image/PNG ",
        // ""] becomes ["image/png"], which makes wantsImageOnly true.
        val normalizedMimeTypes = params.acceptTypes
            .asSequence()
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
            .toList()
        val wantsImageOnly = normalizedMimeTypes.any {
            it == "image/*" || it == "image/jpeg" || it == "image/jpg" || it == "image/png" || it == "*/*"
        }
        // When capture is requested with an image type, the camera is tried first and the platform
        // chooser intent is the fallback; a null from both makes the caller cancel.
        if (params.isCaptureEnabled && wantsImageOnly) {
            return buildCameraCaptureIntent() ?: runCatching { params.createIntent() }.getOrNull()
        }
        // If createIntent throws, a plain openable GET_CONTENT intent is used instead. It is
        // limited to images when an image type was accepted and allows multiple picks only in
        // MODE_OPEN_MULTIPLE.
        return runCatching { params.createIntent() }.getOrElse {
            Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = if (wantsImageOnly) {
                    "image/*"
                } else {
                    "*/*"
                }
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
            }
        }
    }

    private fun buildCameraCaptureIntent(): Intent? {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Returns null when no app handles image capture, so the caller falls back to a picker.
        if (captureIntent.resolveActivity(packageManager) == null) {
            return null
        }
        // External cache is preferred, with internal cache used when it is unavailable.
        // getUriForFile requires the chosen directory to be among the paths the provider exposes.
        val directory = getExternalCacheDir() ?: cacheDir
        val imageFile = File.createTempFile("pg-report-", ".jpg", directory)
        val captureUri = FileProvider.getUriForFile(
            this,
            "${applicationContext.packageName}.fileprovider",
            imageFile,
        )
        // Stored before launch so the result handler can return this file when the camera sends
        // back no data.
        pendingCapturedReportUri = captureUri
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
        // Read and write grants let the camera app write into the file through its content URI.
        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return captureIntent
    }

    // Only blank/srcdoc documents and the bundled https asset host are trusted.
    private fun isTrustedShellUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) {
            return false
        }
        // This is a prefix match, so a URL such as about:blank followed by a fragment also counts.
        if (url.startsWith("about:blank", ignoreCase = true) || url.startsWith("about:srcdoc", ignoreCase = true)) {
            return true
        }
        // A string that fails to parse is untrusted. Only https with host appassets.guard, in any
        // letter case, passes; the same host over http fails.
        val uri = runCatching { url.toUri() }.getOrNull() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("appassets.guard", ignoreCase = true)
    }
}
