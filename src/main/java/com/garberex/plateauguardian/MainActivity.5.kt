/*
 * Runs Bluetooth LE device discovery for calls identified by a request id. Each scan request
 * passes a permission gate, then an adapter-enabled check, then starts a low-latency scan that
 * ends on the first matching advertisement, a scan failure, or a 12-second timeout, each reported
 * through resolve or reject. The active-scan fields allow only one scan at a time, and
 * stopActiveBleScan clears them. A running flag for the keep-alive foreground service follows the
 * connection and session maps. The payload builders turn a device or a telemetry map into JSON,
 * with range-checked vitals.
 */
package com.garberex.plateauguardian

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.math.absoluteValue
import org.json.JSONObject

// Bluetooth Low Energy work: permission checks and requests, starting and stopping scans and the
// keep-alive service, reading scan results, and building the JSON payloads for BLE devices.
class MainActivity : ComponentActivity() {
  /**
   * The scan timeout is posted on this main-looper handler, and stopActiveBleScan removes it
   * through the same instance.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Accessing this before it is assigned throws inside ensureBlePermissions' try block, so the
   * request is rejected instead of crashing.
   */
  private lateinit var blePermissionLauncher: ActivityResultLauncher<Array<String>>

  /**
   * These three fields are set together by startBleScan and cleared together by stopActiveBleScan;
   * a non-null request id marks a scan in progress.
   */
  private var activeBleScanCallback: ScanCallback? = null
  private var activeBleScanRequestId: String? = null
  private var activeBleScanTimeout: Runnable? = null
  private var bleKeepAliveServiceRunning = false
  /**
   * Saved by ensureBlePermissions just before launching the permission request, and reset if the
   * launch throws.
   */
  private var pendingBlePermissionAction: (() -> Unit)? = null
  private var pendingBlePermissionRequestId: String? = null
  private var pendingBlePermissions: Array<String> = emptyArray()
  /**
   * Keyed by device address; a device found again overwrites its entry without changing its
   * insertion position.
   */
  private val discoveredBleDevices = LinkedHashMap<String, BluetoothDevice>()
  private val discoveredBleRssi = LinkedHashMap<String, Int>()
  /**
   * Whether these two maps are empty decides when the keep-alive service is started and stopped.
   */
  private val activeBleConnections = LinkedHashMap<String, BluetoothGatt>()
  private val pendingBleSessions = LinkedHashMap<String, BleConnectSession>()

  private fun areBlePermissionsGranted(requiredPermissions: Array<String>): Boolean {
    if (requiredPermissions.isEmpty()) {
      return true
    }

    // Before Android 12 BLE scanning relies on location; either location grant is enough.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      // Example: before Android 12 with fine location and another permission required, a
      // coarse-only grant returns true and the other entries are never checked.
      val shouldCheckLocation =
        requiredPermissions.any { permission ->
          permission == Manifest.permission.ACCESS_FINE_LOCATION ||
            permission == Manifest.permission.ACCESS_COARSE_LOCATION
        }
      if (shouldCheckLocation) {
        val fineGranted =
          ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarseGranted =
          ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        return fineGranted || coarseGranted
      }
    }

    // On Android 12 and later, or without location entries, every listed permission must be
    // granted.
    return requiredPermissions.all { permission ->
      ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }
  }

  private fun hasBlePermissions(forScan: Boolean): Boolean {
    return areBlePermissionsGranted(blePermissions(forScan))
  }

  private fun ensureBlePermissions(requestId: String, forScan: Boolean, onGranted: () -> Unit) {
    val permissions = blePermissions(forScan)
    // On this fast path onGranted runs synchronously, before ensureBlePermissions returns.
    if (permissions.isEmpty() || hasBlePermissions(forScan)) {
      onGranted()
      return
    }

    pendingBlePermissionRequestId = requestId
    pendingBlePermissionAction = onGranted
    pendingBlePermissions = permissions

    // If the launch fails, the pending fields are reset so a later result cannot run a stale
    // action.
    try {
      blePermissionLauncher.launch(permissions)
    } catch (error: Exception) {
      pendingBlePermissionRequestId = null
      pendingBlePermissionAction = null
      pendingBlePermissions = emptyArray()
      reject(requestId, error.message ?: "蓝牙权限授权启动失败，请稍后重试。")
    }
  }

  private fun stopActiveBleScan() {
    // Cancelling the timeout first keeps it from firing after the scan has stopped.
    activeBleScanTimeout?.let(mainHandler::removeCallbacks)
    activeBleScanTimeout = null

    val callback = activeBleScanCallback
    // Reading bluetoothLeScanner is wrapped because it can throw; with no scanner or callback,
    // stopScan is skipped but the fields are still cleared.
    val scanner = runCatching { bluetoothAdapter()?.bluetoothLeScanner }.getOrNull()
    if (callback != null && scanner != null) {
      runCatching { scanner.stopScan(callback) }
    }

    // Because it clears unconditionally, this is safe to call repeatedly from the result, failure,
    // timeout and start-failure paths.
    activeBleScanCallback = null
    activeBleScanRequestId = null
  }

  private fun startBleKeepAliveServiceIfNeeded() {
    if (bleKeepAliveServiceRunning || activeBleConnections.isEmpty()) {
      return
    }

    val intent = Intent(this, BleKeepAliveService::class.java)
    // The flag is set only on success, so a failed start is attempted again on the next call.
    val startResult = runCatching { ContextCompat.startForegroundService(this, intent) }
    startResult
      .onSuccess { bleKeepAliveServiceRunning = true }
      .onFailure {
        Log.w("PlateauGuardian", "Unable to start BLE keep-alive foreground service.", it)
      }
  }

  private fun stopBleKeepAliveServiceIfIdle() {
    // A pending session alone keeps the service running, even with no open connections.
    if (activeBleConnections.isNotEmpty() || pendingBleSessions.isNotEmpty()) {
      return
    }

    stopBleKeepAliveService()
  }

  private fun stopBleKeepAliveService() {
    if (!bleKeepAliveServiceRunning) {
      return
    }

    runCatching { stopService(Intent(this, BleKeepAliveService::class.java)) }
      .onFailure { Log.w("PlateauGuardian", "Unable to stop BLE keep-alive foreground service.", it) }

    // The flag is reset even when stopService threw.
    bleKeepAliveServiceRunning = false
  }

  private fun safeDeviceName(device: BluetoothDevice): String? {
    // Reading name can throw without Bluetooth permission; that error and blank names both become
    // null.
    return runCatching { device.name?.trim()?.toString() }
      .getOrNull()
      ?.takeIf { it.isNotBlank() }
  }

  private fun isProtocolBleResult(result: ScanResult): Boolean {
    val device = result.device
    val deviceName = safeDeviceName(device).orEmpty()
    // Name matching ignores case, so any name beginning with the prefix in any case is accepted
    // before the service UUIDs are checked.
    if (deviceName.equals("ESP32-S3-Monitor", ignoreCase = true) || deviceName.startsWith("ESP32", ignoreCase = true)) {
      return true
    }

    // A missing scan record counts as advertising no services.
    val serviceUuids = result.scanRecord?.serviceUuids ?: emptyList()
    return serviceUuids.any {
      it.uuid == ESP32_SYSTEM_STATUS_SERVICE_UUID || it.uuid == ESP32_USER_STATUS_SERVICE_UUID
    }
  }

  private fun buildBleDevicePayload(
    deviceId: String,
    name: String,
    model: String,
    rssi: Int,
    battery: Int?,
    telemetry: Map<String, Any?>? = null,
  ): JSONObject {
    // Nulls are written as JSONObject.NULL because org.json's put with null removes the key
    // instead of storing a JSON null.
    return JSONObject()
      .put("id", deviceId)
      .put("name", name)
      .put("model", model)
      .put("rssi", rssi)
      .put("battery", battery ?: JSONObject.NULL)
      .put(
        "nativeDevice",
        JSONObject().put("deviceId", deviceId),
      )
      .apply {
        // The protocol and telemetry keys appear only when telemetry is given; the scan result
        // path passes none.
        if (telemetry != null) {
          val telemetryJson = JSONObject()
          telemetry.forEach { (key, value) -> telemetryJson.put(key, value ?: JSONObject.NULL) }
          put("protocol", "esp32-oxygen-monitor")
          put("telemetry", telemetryJson)
        }
      }
  }

  /**
   * Examples with 40..100: "98" gives 98, 98.7 truncates to 98, 101 and "abc" give null.
   */
  private fun normalizeVitalValue(value: Any?, min: Int, max: Int): Int? {
    val parsed = when (value) {
      is Number -> value.toInt()
      is String -> value.toIntOrNull()
      else -> null
    } ?: return null

    return parsed.takeIf { it in min..max }
  }

  private fun normalizeTemperatureValue(value: Any?): Double? {
    val parsed = when (value) {
      is Number -> value.toDouble()
      is String -> value.toDoubleOrNull()
      else -> null
    } ?: return null

    // Values above 120 are taken as hundredths of a degree.
    val normalized = if (parsed.absoluteValue > 120.0) parsed / 100.0 else parsed
    // Examples: 3650 becomes 36.5, 12500 becomes 125 and is rejected, and NaN or infinity fail the
    // isFinite check.
    if (!normalized.isFinite() || normalized < -50.0 || normalized > 120.0) {
      return null
    }

    return normalized
  }

  private fun buildBleTelemetryPayload(
    deviceId: String,
    telemetry: Map<String, Any?>,
    rssi: Int,
    battery: Int?,
  ): JSONObject {
    // The raw telemetry is copied unchanged beside the normalized vitals, with nulls kept as JSON
    // null.
    val telemetryJson = JSONObject()
    telemetry.forEach { (key, value) -> telemetryJson.put(key, value ?: JSONObject.NULL) }

    val vitals = run {
      val spo2 = normalizeVitalValue(telemetry["spo2"], 40, 100)
      val heartRate = normalizeVitalValue(telemetry["heartRate"], 20, 240)
      // The respiratory rate is taken from the breathStatus key and must fall in 4..80.
      val respiratoryRate = normalizeVitalValue(telemetry["breathStatus"], 4, 80)
      val temperature = normalizeTemperatureValue(telemetry["oxygenTemperature"])
      // A new formatter is built per call, so no SimpleDateFormat instance is shared between
      // threads.
      val formatter =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
          timeZone = TimeZone.getTimeZone("UTC")
        }

      // capturedAt is the time this payload is built, in UTC with milliseconds, not a time
      // reported by the device.
      JSONObject()
        .put("spo2", spo2 ?: JSONObject.NULL)
        .put("heartRate", heartRate ?: JSONObject.NULL)
        .put("respiratoryRate", respiratoryRate ?: JSONObject.NULL)
        .put("temperature", temperature ?: JSONObject.NULL)
        .put("capturedAt", formatter.format(Date()))
    }

    return JSONObject()
      .put("deviceId", deviceId)
      .put("protocol", "esp32-oxygen-monitor")
      .put("rssi", rssi)
      .put("battery", battery ?: JSONObject.NULL)
      .put("telemetry", telemetryJson)
      .put("vitals", vitals)
  }

  /**
   * The checks run in order: adapter present, state readable, adapter enabled; each failure
   * rejects the request itself and returns false, so the caller only has to return.
   */
  private fun ensureBluetoothEnabledAfterPermission(requestId: String): Boolean {
    val adapter = bluetoothAdapter() ?: run {
      reject(requestId, "当前设备不支持蓝牙。")
      return false
    }

    // An exception while reading the adapter state is reported to the caller with the permission
    // message.
    val enabled = runCatching { adapter.isEnabled }
      .getOrElse { error ->
        Log.w("PlateauGuardian", "Unable to read Bluetooth adapter state.", error)
        reject(requestId, "蓝牙权限未开启，请先授权蓝牙权限后重试。")
        return false
      }

    if (!enabled) {
      reject(requestId, "蓝牙未开启，请先打开系统蓝牙。")
      return false
    }

    return true
  }

  private fun handleBleScanRequest(requestId: String) {
    // A second request is rejected at once and the running scan is left untouched.
    if (activeBleScanRequestId != null) {
      reject(requestId, "已有蓝牙扫描正在进行，请稍后再试。")
      return
    }

    // The permission result can arrive later, so the enabled check runs inside the callback and
    // sees the state after the grant.
    ensureBlePermissions(requestId, forScan = true) {
      if (!ensureBluetoothEnabledAfterPermission(requestId)) {
        return@ensureBlePermissions
      }
      startBleScan(requestId)
    }
  }

  private fun startBleScan(requestId: String) {
    val scanner = runCatching { bluetoothAdapter()?.bluetoothLeScanner }.getOrNull() ?: run {
      reject(requestId, "当前设备无法启动蓝牙扫描。")
      return
    }

    // Any leftover scan is stopped before this request takes the single scan slot.
    stopActiveBleScan()
    activeBleScanRequestId = requestId

    val callback = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) {
        if (!isProtocolBleResult(result)) {
          return
        }

        val device = result.device ?: return
        val deviceId = device.address ?: return
        discoveredBleDevices[deviceId] = device
        discoveredBleRssi[deviceId] = result.rssi
        // Stopping before resolve clears the request id, so the pending timeout cannot also reject
        // this request.
        stopActiveBleScan()
        resolve(
          requestId,
          buildBleDevicePayload(
            deviceId = deviceId,
            name = safeDeviceName(device) ?: "ESP32-S3-Monitor",
            model = "ESP32 Oxygen Monitor",
            rssi = result.rssi,
            battery = null,
          ),
        )
      }

      override fun onScanFailed(errorCode: Int) {
        stopActiveBleScan()
        reject(requestId, "蓝牙扫描失败（code=$errorCode）。")
      }
    }

    activeBleScanCallback = callback

    val timeout = Runnable {
      // The timeout acts only if the slot still belongs to this request, so it cannot end a newer
      // scan.
      if (activeBleScanRequestId == requestId) {
        stopActiveBleScan()
        reject(requestId, "未发现符合协议的高原智卫蓝牙设备。")
      }
    }
    activeBleScanTimeout = timeout
    mainHandler.postDelayed(timeout, 12_000L)

    val started =
      runCatching {
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // With an empty filter list every advertisement is delivered, and filtering happens in
        // isProtocolBleResult.
        scanner.startScan(emptyList(), settings, callback)
        true
      }
        .getOrElse {
          Log.w("PlateauGuardian", "BLE scan start failed.", it)
          false
        }

    // The timeout was already posted, so stopActiveBleScan also removes it on this failure path.
    if (!started) {
      stopActiveBleScan()
      reject(requestId, "蓝牙扫描启动失败，请确认蓝牙权限后重试。")
    }
  }
}
