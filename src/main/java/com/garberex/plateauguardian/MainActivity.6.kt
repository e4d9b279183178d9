/*
 * Handles BLE connect and telemetry-read requests for the activity, keeping all per-device state
 * in maps keyed by the device id string. Each request checks its payload, then runs inside the
 * permission callback and the Bluetooth-enabled check before doing any work. A connect opens a
 * GATT link. Its callback then discovers services, builds a read plan from the known
 * characteristics, turns on heart-rate notifications, asks for RSSI and drains the read queue. A
 * telemetry read goes straight to the plan on an already open handle. Each device has at most one
 * pending session, and GATT callbacks use it to find which request to answer.
 */
package com.garberex.plateauguardian

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.util.Log
import androidx.activity.ComponentActivity
import java.util.UUID
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  /**
   * Devices found earlier, reused by connect before it falls back to looking the id up on the
   * adapter.
   */
  private val discoveredBleDevices = LinkedHashMap<String, BluetoothDevice>()
  /**
   * Last known signal strength per device; sessions use -60 when no entry exists.
   */
  private val discoveredBleRssi = LinkedHashMap<String, Int>()
  /**
   * Open GATT handles; a telemetry read is rejected unless its device has an entry here.
   */
  private val activeBleConnections = LinkedHashMap<String, BluetoothGatt>()
  /**
   * In-flight connect or read session per device; its presence makes new telemetry reads answer
   * from cache or be rejected.
   */
  private val pendingBleSessions = LinkedHashMap<String, BleConnectSession>()
  /**
   * Only its keys are checked here: a key marks a control write in progress for that device.
   */
  private val pendingBleControlWrites = LinkedHashMap<String, String>()
  /**
   * Most recent telemetry per device, served as a copy while the device is busy.
   */
  private val lastBleTelemetryPayloads = LinkedHashMap<String, JSONObject>()

  private fun handleBleConnectRequest(requestId: String, payload: Any?) {
    // A non-object payload, a missing key or a whitespace-only value all end up as an empty string
    // and are rejected.
    val deviceId = (payload as? JSONObject)?.optString("deviceId")?.trim().orEmpty()
    if (deviceId.isBlank()) {
      reject(requestId, "缺少蓝牙设备标识，无法连接。")
      return
    }

    // The labelled return leaves only the lambda, so a disabled adapter stops the connect without
    // touching the outer method.
    ensureBlePermissions(requestId, forScan = false) {
      if (!ensureBluetoothEnabledAfterPermission(requestId)) {
        return@ensureBlePermissions
      }
      connectBleDeviceInternal(requestId, deviceId)
    }
  }

  private fun handleBleReadTelemetryRequest(requestId: String, payload: Any?) {
    val deviceId = (payload as? JSONObject)?.optString("deviceId")?.trim().orEmpty()
    if (deviceId.isBlank()) {
      reject(requestId, "缺少蓝牙设备标识，无法读取生命体征。")
      return
    }
    // Same gating as connect: permissions first, then the enabled check, then the read.
    ensureBlePermissions(requestId, forScan = false) {
      if (!ensureBluetoothEnabledAfterPermission(requestId)) {
        return@ensureBlePermissions
      }
      readBleTelemetryInternal(requestId, deviceId)
    }
  }

  private fun readBleTelemetryInternal(requestId: String, deviceId: String) {
    // Busy checks run in order: pending control write, then pending session, then connection
    // state, then the plan.
    if (pendingBleControlWrites.containsKey(deviceId)) {
      lastBleTelemetryPayloads[deviceId]?.let {
        // Re-parsing through toString hands the caller a separate object, so the cached payload
        // cannot be changed through the result.
        resolve(requestId, JSONObject(it.toString()))
        return
      }
      reject(requestId, "供氧写入中，请稍后重试。")
      return
    }
    if (pendingBleSessions.containsKey(deviceId)) {
      lastBleTelemetryPayloads[deviceId]?.let {
        resolve(requestId, JSONObject(it.toString()))
        return
      }
      reject(requestId, "蓝牙读取中，请稍后重试。")
      return
    }

    val gatt = activeBleConnections[deviceId]
    if (gatt == null) {
      reject(requestId, "蓝牙设备未连接，请先重新连接。")
      return
    }

    // The plan is rebuilt from the handle's current services on every read.
    val readPlan = buildBleReadPlan(gatt)
    if (readPlan.isEmpty()) {
      reject(requestId, "设备未暴露约定的高原智卫 BLE 协议服务。")
      return
    }

    // The session reuses the existing handle, so no connect or discovery happens on this path.
    val session = BleConnectSession(
      requestId = requestId,
      purpose = BleSessionPurpose.READ_TELEMETRY,
      device = gatt.device,
      rssi = discoveredBleRssi[deviceId] ?: -60,
      gatt = gatt
    ).also {
      it.readQueue.addAll(readPlan)
    }
    pendingBleSessions[deviceId] = session
    // The RSSI reply only updates session.rssi while the session is still in pendingBleSessions.
    gatt.readRemoteRssi()
    drainBleReadQueue(session)
  }

  private fun connectBleDeviceInternal(requestId: String, deviceId: String) {
    val adapter = bluetoothAdapter()
    if (adapter == null) {
      reject(requestId, "当前设备不支持蓝牙。")
      return
    }

    // runCatching turns an exception from getRemoteDevice, such as a malformed address, into null
    // and the "device not found" rejection.
    val device = discoveredBleDevices[deviceId]
      ?: runCatching { adapter.getRemoteDevice(deviceId) }.getOrNull()
    if (device == null) {
      reject(requestId, "找不到指定的蓝牙设备，请重新扫描。")
      return
    }

    // Closes any earlier handle and pending session for this device, so only the new handle stays
    // open for it.
    activeBleConnections.remove(deviceId)?.close()
    pendingBleSessions.remove(deviceId)?.gatt?.close()

    val session = BleConnectSession(
      requestId = requestId,
      purpose = BleSessionPurpose.CONNECT,
      device = device,
      rssi = discoveredBleRssi[deviceId] ?: -60
    )

    val callback = object : BluetoothGattCallback() {
      override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Callbacks find their session through device.address, not through the deviceId argument.
        val activeSession = pendingBleSessions[device.address]
        // Any non-success status counts as failure, whatever newState reports.
        if (status != BluetoothGatt.GATT_SUCCESS) {
          cleanupBleConnection(device.address)
          activeSession?.let {
            reject(it.requestId, "蓝牙连接失败（status=$status）。")
          }
          return
        }

        when (newState) {
          BluetoothProfile.STATE_CONNECTED -> {
            // isSuccess only shows whether discoverServices threw.
            val discovered = runCatching { gatt.discoverServices() }.isSuccess
            if (!discovered) {
              cleanupBleConnection(device.address)
              activeSession?.let {
                reject(it.requestId, "蓝牙服务发现失败。")
              }
            }
          }

          BluetoothProfile.STATE_DISCONNECTED -> {
            // Removes both map entries and closes the handle before rejecting the request that was
            // still pending.
            val disconnectedSession = pendingBleSessions.remove(device.address)
            activeBleConnections.remove(device.address)
            runCatching { gatt.close() }
            disconnectedSession?.let {
              reject(it.requestId, "蓝牙设备已断开连接。")
            }
          }
        }
      }

      override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // With no pending session there is no request to answer, so discovery results are ignored.
        val activeSession = pendingBleSessions[device.address] ?: return
        if (status != BluetoothGatt.GATT_SUCCESS) {
          cleanupBleConnection(device.address)
          reject(activeSession.requestId, "蓝牙服务发现失败（status=$status）。")
          return
        }

        val readPlan = buildBleReadPlan(gatt)
        if (readPlan.isEmpty()) {
          cleanupBleConnection(device.address)
          reject(activeSession.requestId, "设备未暴露约定的高原智卫 BLE 协议服务。")
          return
        }

        // Clears the queue before filling it, so the fresh plan replaces any earlier entries.
        activeSession.readQueue.clear()
        activeSession.readQueue.addAll(readPlan)
        enableBleHeartRateNotifications(gatt)
        gatt.readRemoteRssi()
        drainBleReadQueue(activeSession)
      }

      // The older overload reads characteristic.value; a null value becomes an empty array before
      // it goes to the shared handler.
      override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
      ) {
        handleBleCharacteristicRead(
          device.address,
          characteristic,
          characteristic.value ?: byteArrayOf(),
          status
        )
      }

      // The newer overload passes the value directly; both overloads feed the same read handler.
      override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
      ) {
        handleBleCharacteristicRead(device.address, characteristic, value, status)
      }

      // Notification overloads mirror the read ones and route live updates to a separate handler.
      override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
      ) {
        handleLiveBleCharacteristicUpdate(
          device.address,
          characteristic,
          characteristic.value ?: byteArrayOf()
        )
      }

      override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
      ) {
        handleLiveBleCharacteristicUpdate(device.address, characteristic, value)
      }

      // A failed RSSI read keeps the previous value, such as the -60 default.
      override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
          return
        }
        pendingBleSessions[device.address]?.rssi = rssi
      }
    }

    // Uses autoConnect false and LE transport. The session is registered only once connectGatt
    // returns, and a throw rejects the request instead.
    runCatching {
      device.connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE)
    }.onSuccess { connectedGatt ->
      session.gatt = connectedGatt
      pendingBleSessions[deviceId] = session
    }.onFailure { throwable ->
      Log.w("PlateauGuardian", "BLE connect initialization failed for $deviceId.", throwable)
      reject(requestId, "蓝牙连接初始化失败，请确认蓝牙权限后重试。")
    }
  }

  /**
   * Builds the list of characteristic reads used by both the connect and the read paths, with a
   * key and parser for each.
   */
  private fun buildBleReadPlan(gatt: BluetoothGatt): List<BleReadSpec> {
    val plan = mutableListOf<BleReadSpec>()
    val systemService = gatt.getService(ESP32_SYSTEM_STATUS_SERVICE_UUID)
    val userService = gatt.getService(ESP32_USER_STATUS_SERVICE_UUID)

    // Only readable characteristics of an exposed service go into the plan.
    fun addSpec(service: BluetoothGattService?, characteristicUuid: UUID, key: String, parser: (ByteArray) -> Any?) {
      // A missing service or characteristic is skipped silently.
      val characteristic = service?.getCharacteristic(characteristicUuid) ?: return
      if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
        return
      }
      plan.add(BleReadSpec(key, characteristic, parser))
    }

    // Call order sets read order: battery first, ESP32 temperature last. Only breathStatus comes
    // from the user service.
    addSpec(systemService, BATTERY_LEVEL_CHARACTERISTIC_UUID, "battery", ::parseBleBatteryPayload)
    addSpec(systemService, ESP32_WORKING_STATE_CHARACTERISTIC_UUID, "workingState", ::parseBleWorkingStatePayload)
    addSpec(systemService, ESP32_OXYGEN_SENSOR_CHARACTERISTIC_UUID, "oxygenSensor", ::parseBleOxygenSensorPayload)
    addSpec(systemService, ESP32_SPO2_CHARACTERISTIC_UUID, "spo2", ::parseBleSpO2Payload)
    addSpec(systemService, ESP32_OXYGEN_SETTING_CHARACTERISTIC_UUID, "oxygenSetting", ::parseBleOxygenSettingPayload)
    addSpec(userService, ESP32_BREATH_STATUS_CHARACTERISTIC_UUID, "breathStatus", ::parseBleBreathStatusPayload)
    addSpec(systemService, ESP32_MODE_STATUS_CHARACTERISTIC_UUID, "modeStatus", ::parseBleModeStatusPayload)
    addSpec(systemService, ESP32_WIFI_STATUS_CHARACTERISTIC_UUID, "wifiStatus", ::parseBleWifiStatusPayload)
    addSpec(systemService, ESP32_BLE_LINK_STATUS_CHARACTERISTIC_UUID, "bleLinkStatus", ::parseBleLinkStatusPayload)
    addSpec(systemService, ESP32_HEART_RATE_CHARACTERISTIC_UUID, "heartRate", ::parseBleHeartRatePayload)
    addSpec(systemService, ESP32_OXYGEN_DENSITY_CHARACTERISTIC_UUID, "oxygenDensity", ::parseBleOxygenDensityPayload)
    addSpec(systemService, ESP32_OXYGEN_FLOW_CHARACTERISTIC_UUID, "oxygenFlow", ::parseBleOxygenFlowPayload)
    addSpec(systemService, ESP32_OXYGEN_TEMPERATURE_CHARACTERISTIC_UUID, "oxygenTemperature", ::parseBleOxygenTemperaturePayload)
    addSpec(systemService, ESP32_INTERNAL_TEMPERATURE_CHARACTERISTIC_UUID, "espTemperatureCelsius", ::parseBleInternalTemperaturePayload)
    return plan
  }
}
