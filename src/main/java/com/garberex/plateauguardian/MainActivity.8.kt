/*
 * Routes native requests, each keyed by a requestId, to Android services and answers them through
 * resolve or reject. The services are BLE characteristic writes and disconnects, a
 * device-information snapshot, speech recognition, and location permission and position lookups.
 * Speech input runs in two steps, an optional microphone permission prompt and then the recognizer
 * activity, with pendingSpeechRequestId as a single-slot lock. Location requests can share one
 * permission prompt through pendingPermissionRequestId and pendingLocationRequestId. A current fix
 * is guarded by a cancellation signal and a 12-second main-thread timeout, and it falls back to
 * the last known location.
 */
package com.garberex.plateauguardian

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import androidx.core.util.Consumer
import org.json.JSONObject

/*
 * MainActivity members for BLE control writes and disconnects, device information,
 * speech recognition requests, and location permission and location lookups.
 * Members used here but declared in other parts of the class:
 *   private val locationManager: LocationManager
 *   private val locationProvider: NativeLocationProvider
 *   private fun cleanupBleConnection(deviceId: String)
 *   private fun performBleSetOxygenFlowRequest(requestId: String, deviceId: String, normalizedFlowPercent: Int, normalizedFlowLpm: Double, attempt: Int)
 *   private fun resolveLastKnownLocationOrReject(requestId: String, providerName: String)
 *   private fun locationPermissionPayload(granted: Boolean): JSONObject
 *   private fun locationPayload(location: Location, providerName: String): JSONObject
 *   private fun resolve(requestId: String, payload: Any)
 *   private fun reject(requestId: String, message: String)
 */
class MainActivity : ComponentActivity() {
  /**
   * The silence length is in milliseconds. A request without a value gets 3,500, and any value is
   * clamped into 2,500–8,000.
   */
  private companion object {
    private const val LOG_TAG = "PlateauGuardian"
    private const val SPEECH_INPUT_COMPLETE_SILENCE_MS_DEFAULT = 3_500L
    private const val SPEECH_INPUT_COMPLETE_SILENCE_MS_MIN = 2_500L
    private const val SPEECH_INPUT_COMPLETE_SILENCE_MS_MAX = 8_000L
  }

  /**
   * Holds the requestId awaiting the location permission prompt, so only one prompt is open at a
   * time. It is cleared when the prompt returns or fails to launch.
   */
  private var pendingPermissionRequestId: String? = null
  /**
   * Set while a position request waits for permission or for a fix. Callbacks read it to decide
   * whether a result still has a request to answer, and null means nothing is in flight.
   */
  private var pendingLocationRequestId: String? = null
  /**
   * Owned by the current fix request. clearPendingLocationRequestTracking cancels it, which also
   * stops the LocationManagerCompat lookup.
   */
  private var pendingLocationCancellationSignal: CancellationSignal? = null
  private var pendingLocationTimeout: Runnable? = null
  /**
   * Posts the location timeout on the main looper, the same thread as the activity result and
   * mainExecutor callbacks, so the pending fields are read and written from one thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Non-null from the moment a speech request is accepted until its permission or recognizer
   * result arrives. While set, handleSpeechRecognitionRequest rejects new requests.
   */
  private var pendingSpeechRequestId: String? = null
  private var pendingSpeechConfig: SpeechRecognitionConfig? = null

  /**
   * Stored in pixels and divided by density when reported. It stays zero on every side until
   * something assigns it.
   */
  private var latestSystemBarInsets: Insets = Insets.NONE

  private val locationPermissionLauncher: ActivityResultLauncher<Array<String>> =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
      val granted = grants.values.any { it }
      val permissionRequestId = pendingPermissionRequestId
      val locationRequestId = pendingLocationRequestId
      // Cleared before answering so a later permission request is not refused as a duplicate.
      // pendingLocationRequestId is left for requestCurrentLocation or
      // clearPendingLocationRequestTracking to replace.
      pendingPermissionRequestId = null
      if (permissionRequestId != null) {
        resolve(permissionRequestId, locationPermissionPayload(granted = granted))
      }
      // When one id was both the permission and the position request, it was already resolved with
      // the permission payload above, so it is not answered a second time.
      if (locationRequestId != null && locationRequestId != permissionRequestId) {
        if (granted) {
          requestCurrentLocation(locationRequestId, "system")
        } else {
          clearPendingLocationRequestTracking()
          reject(locationRequestId, "定位权限未授权。")
        }
      }
    }

  private val speechPermissionLauncher: ActivityResultLauncher<String> =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      val requestId = pendingSpeechRequestId ?: return@registerForActivityResult
      val config = pendingSpeechConfig
      pendingSpeechRequestId = null
      pendingSpeechConfig = null
      // A grant without a stored config is still rejected, so launchSpeechRecognizer never runs
      // without settings.
      if (granted && config != null) {
        launchSpeechRecognizer(requestId, config)
      } else {
        reject(requestId, "麦克风权限未授权。")
      }
    }

  private val speechRecognizerLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      val requestId = pendingSpeechRequestId ?: return@registerForActivityResult
      pendingSpeechRequestId = null
      pendingSpeechConfig = null
      // Takes only the first candidate. Missing data or an empty list yields an empty string,
      // which falls through to reject.
      val transcript = result.data
        ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        ?.firstOrNull()
        .orEmpty()
      // Needs both an OK result and non-blank text. A cancelled recognizer or whitespace-only text
      // is rejected.
      if (result.resultCode == RESULT_OK && transcript.isNotBlank()) {
        resolve(requestId, JSONObject().put("text", transcript))
      } else {
        reject(requestId, "未识别到语音内容。")
      }
    }

  /**
   * Re-enters the set-flow request with the same arguments and the attempt counter raised by one,
   * for example attempt 1 becomes 2.
   */
  private fun retryBleSetOxygenFlowRequestFirst(requestId: String, deviceId: String, normalizedFlowPercent: Int, normalizedFlowLpm: Double, attempt: Int) {
          performBleSetOxygenFlowRequest(
            requestId = requestId,
            deviceId = deviceId,
            normalizedFlowPercent = normalizedFlowPercent,
            normalizedFlowLpm = normalizedFlowLpm,
            attempt = attempt + 1
          )
        }

  private fun retryBleSetOxygenFlowRequestSecond(requestId: String, deviceId: String, normalizedFlowPercent: Int, normalizedFlowLpm: Double, attempt: Int) {
          performBleSetOxygenFlowRequest(
            requestId = requestId,
            deviceId = deviceId,
            normalizedFlowPercent = normalizedFlowPercent,
            normalizedFlowLpm = normalizedFlowLpm,
            attempt = attempt + 1
          )
        }

  /**
   * Returns false without writing when the characteristic is null or allows neither write type. It
   * prefers write-with-response when allowed. Any thrown exception, such as a missing Bluetooth
   * permission, is turned into false.
   */
  private fun writeBleControlCharacteristic(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic?,
    payloadBytes: ByteArray
  ): Boolean {
    if (characteristic == null) return false
    val writeWithResponseAllowed =
      (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
    val writeWithoutResponseAllowed =
      (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
    if (!writeWithResponseAllowed && !writeWithoutResponseAllowed) return false
    return runCatching {
      // On API 33 and newer, value and write type are passed as arguments and success is a status
      // code. Older levels must set both on the characteristic before calling the
      // boolean-returning write.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        gatt.writeCharacteristic(
          characteristic,
          payloadBytes,
          if (writeWithResponseAllowed) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
          } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
          }
        ) == BluetoothStatusCodes.SUCCESS
      } else {
        @Suppress("DEPRECATION")
        characteristic.writeType = if (writeWithResponseAllowed) {
          BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
          BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        @Suppress("DEPRECATION")
        characteristic.value = payloadBytes
        @Suppress("DEPRECATION")
        gatt.writeCharacteristic(characteristic)
      }
    }.getOrElse { false }
  }

  /**
   * Applies the same property test as writeBleControlCharacteristic without writing, so callers
   * can check support up front.
   */
  private fun supportsBleCharacteristicWrite(
    characteristic: BluetoothGattCharacteristic?
  ): Boolean {
    if (characteristic == null) return false
    val writeProperties = characteristic.properties
    return (writeProperties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
      (writeProperties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
  }

  private fun handleBleDisconnectRequest(requestId: String, payload: Any?) {
      // A missing payload, a non-JSON payload or a blank deviceId resolves as "noop" instead of
      // rejecting, so disconnect never fails on bad input.
      val deviceId = (payload as? JSONObject)?.optString("deviceId")?.trim().orEmpty()
      if (deviceId.isBlank()) {
        resolve(requestId, JSONObject().put("status", "noop"))
        return
      }
      cleanupBleConnection(deviceId)
      resolve(requestId, JSONObject().put("status", "disconnected"))
    }

  private fun currentDeviceInfoPayload(): JSONObject {
      // Density is floored at 1, so a 0.75 display reports raw pixels. At density 2.75, a width of
      // 1080 px is reported as about 392.7.
      val density = resources.displayMetrics.density.coerceAtLeast(1f)
      return JSONObject()
        .put("platform", "android")
        .put("operatingSystem", "android")
        .put("model", Build.MODEL ?: "Android")
        .put(
          "name",
          listOfNotNull(Build.MANUFACTURER, Build.MODEL)
            .joinToString(" ")
            .trim()
        )
        .put("manufacturer", Build.MANUFACTURER ?: "Android")
        .put("osVersion", Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString())
        .put("isVirtual", isEmulator())
        .put("screenWidth", resources.displayMetrics.widthPixels / density)
        .put("screenHeight", resources.displayMetrics.heightPixels / density)
        .put("density", density.toDouble())
        .put("safeAreaTop", latestSystemBarInsets.top / density)
        .put("safeAreaBottom", latestSystemBarInsets.bottom / density)
    }

  /**
   * Reports true if any one of these build-property heuristics matches.
   */
  private fun isEmulator(): Boolean {
      val fingerprint = Build.FINGERPRINT
      return fingerprint.startsWith("generic") ||
        fingerprint.contains("emulator", ignoreCase = true) ||
        Build.MODEL.contains("Emulator", ignoreCase = true) ||
        Build.MODEL.contains("Android SDK built for", ignoreCase = true) ||
        Build.MANUFACTURER.contains("Genymotion", ignoreCase = true) ||
        Build.PRODUCT.contains("sdk", ignoreCase = true)
    }

  private fun handleSpeechRecognitionRequest(requestId: String, payload: Any?) {
      // Only one speech session may run. A second request is rejected and the first keeps its
      // slot.
      if (pendingSpeechRequestId != null) {
        reject(requestId, "当前已有语音输入正在进行，请稍后再试。")
        return
      }

      if (!SpeechRecognizer.isRecognitionAvailable(this)) {
        reject(requestId, "当前设备未安装可用的语音识别服务。")
        return
      }

      // The config is built before the permission check so it can be stored and survive the
      // prompt.
      val config = speechRecognitionConfig(payload)
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
      ) {
        launchSpeechRecognizer(requestId, config)
        return
      }

      // The speech permission callback reads these fields to continue with launchSpeechRecognizer.
      pendingSpeechRequestId = requestId
      pendingSpeechConfig = config
      try {
        speechPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
      } catch (error: Exception) {
        // Cleared when the prompt cannot launch, so the lock is not left held with no callback to
        // release it.
        pendingSpeechRequestId = null
        pendingSpeechConfig = null
        reject(requestId, error.message ?: "麦克风权限授权启动失败。")
      }
    }

  private fun speechRecognitionConfig(payload: Any?): SpeechRecognitionConfig {
      val json = payload as? JSONObject
      val language = json?.optString("lang")?.takeIf { it.isNotBlank() } ?: "zh-CN"
      val prompt = json?.optString("prompt")?.takeIf { it.isNotBlank() } ?: "请开始说话"
      // maxDurationMs from the payload is clamped and used as the silence length. For example,
      // 1000 becomes 2500, 20000 becomes 8000, and an absent value becomes 3500.
      val maxDurationMs =
        (json?.optLong("maxDurationMs", SPEECH_INPUT_COMPLETE_SILENCE_MS_DEFAULT)
          ?: SPEECH_INPUT_COMPLETE_SILENCE_MS_DEFAULT).coerceIn(
          SPEECH_INPUT_COMPLETE_SILENCE_MS_MIN,
          SPEECH_INPUT_COMPLETE_SILENCE_MS_MAX
        )
      return SpeechRecognitionConfig(
        language = language,
        prompt = prompt,
        silenceLengthMs = maxDurationMs
      )
    }

  private fun launchSpeechRecognizer(requestId: String, config: SpeechRecognitionConfig) {
      // Set again here because the already-granted path skips the permission step. The recognizer
      // result callback depends on this id.
      pendingSpeechRequestId = requestId
      pendingSpeechConfig = config

      val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(
          RecognizerIntent.EXTRA_LANGUAGE_MODEL,
          RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, config.language)
        putExtra(RecognizerIntent.EXTRA_PROMPT, config.prompt)
        // One result is requested, which matches the callback reading only the first entry.
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
        putExtra(
          RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
          config.silenceLengthMs
        )
        // Both silence extras get the same value, so "possibly complete" and "complete" end input
        // at the same pause.
        putExtra(
          RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS,
          config.silenceLengthMs
        )
      }

      try {
        speechRecognizerLauncher.launch(intent)
      } catch (error: Exception) {
        pendingSpeechRequestId = null
        pendingSpeechConfig = null
        reject(requestId, error.message ?: "语音识别启动失败。")
      }
    }

  private fun handleLocationPermissionRequest(requestId: String) {
      locationProvider.requestPermission(this, requestId)
    }

  private fun handleCurrentPositionRequest(requestId: String) {
      locationProvider.getCurrentPosition(this, requestId)
    }

  /**
   * Always returns the system-backed provider.
   */
  private fun selectLocationProvider(): NativeLocationProvider {
      return SystemNativeLocationProvider()
    }

  /**
   * Resolves immediately when permission is already held. The same id may ask again and relaunch
   * the prompt, but a different id is rejected while one is pending.
   */
  internal fun requestSystemLocationPermission(requestId: String) {
      if (hasLocationPermission()) {
        resolve(requestId, locationPermissionPayload(granted = true))
        return
      }

      if (pendingPermissionRequestId != null && pendingPermissionRequestId != requestId) {
        reject(requestId, "当前已有定位权限申请正在进行，请稍后再试。")
        return
      }

      pendingPermissionRequestId = requestId
      launchLocationPermissionPrompt()
    }

  /**
   * If the launch throws, both pending ids are rejected and location tracking is cleared. An id
   * that is both permission and position request is rejected once.
   */
  private fun launchLocationPermissionPrompt() {
      try {
        locationPermissionLauncher.launch(
          arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
          )
        )
      } catch (error: Exception) {
        val permissionRequestId = pendingPermissionRequestId
        val locationRequestId = pendingLocationRequestId
        pendingPermissionRequestId = null
        clearPendingLocationRequestTracking()
        if (permissionRequestId != null) {
          reject(permissionRequestId, error.message ?: "定位权限授权启动失败。")
        }
        if (locationRequestId != null && locationRequestId != permissionRequestId) {
          reject(locationRequestId, error.message ?: "定位权限授权启动失败。")
        }
      }
    }

  /**
   * Either fine or coarse permission counts as granted.
   */
  private fun hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED

  internal fun requestSystemCurrentLocation(
    requestId: String,
    providerName: String = "system"
  ) {
      // Without permission, the id waits in pendingLocationRequestId. A prompt launches only if
      // none is already open, and the grant callback then continues with the provider name
      // "system".
      if (!hasLocationPermission()) {
        if (pendingLocationRequestId != null && pendingLocationRequestId != requestId) {
          reject(requestId, "当前已有定位请求正在进行，请稍后再试。")
          return
        }

        pendingLocationRequestId = requestId
        if (pendingPermissionRequestId == null) {
          launchLocationPermissionPrompt()
        }
        return
      }

      requestCurrentLocation(requestId, providerName)
    }

  private fun requestCurrentLocation(requestId: String, providerName: String) {
      // Cancels any earlier fix's timeout and signal before this request takes ownership of the
      // pending fields.
      clearPendingLocationRequestTracking()
      pendingLocationRequestId = requestId

      val enabledProvider = resolveEnabledLocationProvider()
      // With no enabled provider, it falls back to the last known location at once, and no timeout
      // is posted.
      if (enabledProvider == null) {
        Log.w(LOG_TAG, "No enabled location provider. Falling back to last known location.")
        resolveLastKnownLocationOrReject(requestId, providerName)
        return
      }

      val cancellationSignal = CancellationSignal()
      pendingLocationCancellationSignal = cancellationSignal

      // Runs 12,000 ms after posting. If the request already finished, the id is null and it does
      // nothing.
      val timeoutRunnable = Runnable {
        val activeRequestId = pendingLocationRequestId ?: return@Runnable
        Log.w(
          LOG_TAG,
          "Timed out waiting for current location. Falling back to last known location."
        )
        resolveLastKnownLocationOrReject(activeRequestId, providerName)
      }
      pendingLocationTimeout = timeoutRunnable
      mainHandler.postDelayed(timeoutRunnable, 12_000L)

      try {
        LocationManagerCompat.getCurrentLocation(
          locationManager,
          enabledProvider,
          cancellationSignal,
          mainExecutor,
          Consumer { location ->
            val activeRequestId = pendingLocationRequestId ?: return@Consumer
            if (location == null) {
              Log.w(
                LOG_TAG,
                "Current location callback returned null. Falling back to last known location."
              )
              resolveLastKnownLocationOrReject(activeRequestId, providerName)
              return@Consumer
            }

            // Clearing first removes the timeout and cancels the signal, so the timeout cannot
            // answer this id a second time.
            clearPendingLocationRequestTracking()
            resolve(activeRequestId, locationPayload(location, providerName))
          }
        )
      } catch (error: SecurityException) {
        clearPendingLocationRequestTracking()
        reject(requestId, error.message ?: "定位权限不可用，请重新授权后再试。")
      } catch (error: Exception) {
        Log.w(LOG_TAG, "Failed to request current location.", error)
        resolveLastKnownLocationOrReject(requestId, providerName)
      }
    }

  /**
   * GPS is preferred over network. A provider whose check throws is treated as disabled, and null
   * means neither is on.
   */
  private fun resolveEnabledLocationProvider(): String? {
      val gpsEnabled = runCatching {
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
      }.getOrDefault(false)
      if (gpsEnabled) {
        return LocationManager.GPS_PROVIDER
      }

      val networkEnabled = runCatching {
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
      }.getOrDefault(false)
      if (networkEnabled) {
        return LocationManager.NETWORK_PROVIDER
      }

      return null
    }

  /**
   * Resets all fix-tracking state and can be called with nothing pending. It leaves
   * pendingPermissionRequestId untouched.
   */
  private fun clearPendingLocationRequestTracking() {
      pendingLocationTimeout?.let(mainHandler::removeCallbacks)
      pendingLocationTimeout = null
      pendingLocationCancellationSignal?.cancel()
      pendingLocationCancellationSignal = null
      pendingLocationRequestId = null
    }
}
