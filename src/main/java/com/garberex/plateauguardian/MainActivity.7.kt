/*
 * Manages BLE links to an oxygen-monitoring peripheral. A session reads a queue of characteristics
 * one at a time and merges the results with heart-rate values pushed by notifications. Once the
 * queue is empty, it reports the merged data to the waiting request through resolve. Finished
 * connect sessions move their GATT handle into the active map, which later oxygen-flow writes and
 * cleanup rely on. Flow writes are serialized per device by recording the owning request id, and
 * they wait while a telemetry-read session for that device is still pending. All state lives in
 * maps keyed by device address, and delayed retries are posted to the main looper.
 */
package com.garberex.plateauguardian

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import org.json.JSONObject

/**
 * All five maps share the same device-address key, so cleanupBleConnection can clear one device
 * from every map in a single pass.
 */
class MainActivity : ComponentActivity() {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds handles only for finished CONNECT sessions; flow writes and cleanup look devices up
     * here.
     */
    private val activeBleConnections = mutableMapOf<String, BluetoothGatt>()
    /**
     * Sessions still reading; an entry is removed before its result is resolved.
     */
    private val pendingBleSessions = mutableMapOf<String, BleConnectSession>()
    /**
     * Maps each device to the id of the request that currently owns the flow write; a retry whose
     * id no longer matches stops.
     */
    private val pendingBleControlWrites = mutableMapOf<String, String>()
    /**
     * Last telemetry payload per device; a successful flow write patches it in place.
     */
    private val lastBleTelemetryPayloads = mutableMapOf<String, JSONObject>()
    /**
     * Values from notifications and heart-rate reads; when merged, they override values read
     * during a session.
     */
    private val liveBleTelemetry = mutableMapOf<String, MutableMap<String, Any?>>()
    /**
     * Returns silently when the service, the characteristic or notify/indicate support is missing,
     * so a device without heart-rate notifications still connects. Notify is chosen over indicate
     * when both are offered.
     */
    private fun enableBleHeartRateNotifications(gatt: BluetoothGatt) {
        val service = gatt.getService(ESP32_SYSTEM_STATUS_SERVICE_UUID) ?: return
        val characteristic = service.getCharacteristic(ESP32_HEART_RATE_CHARACTERISTIC_UUID) ?: return
        val supportsNotify = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
        val supportsIndicate = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
        if (!supportsNotify && !supportsIndicate) {
            return
        }

        // If the descriptor is absent, the return leaves the whole function after only the local
        // setCharacteristicNotification call.
        runCatching {
            gatt.setCharacteristicNotification(characteristic, true)
            val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID) ?: return
            val value = if (supportsNotify) {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            }
            // API 33 adds a writeDescriptor overload that takes the value; older levels set the
            // value on the descriptor first and then write it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, value)
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = value
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
        }.onFailure { error ->
            Log.w("PlateauGuardian", "Unable to enable BLE heart-rate notifications.", error)
        }
    }

    private fun parseBleAsciiInt(bytes: ByteArray): Int? {
        val raw = String(bytes, Charsets.UTF_8).replace("\u0000", "").trim()
        return Regex("[-+]?\\d+").find(raw)?.value?.toIntOrNull()
    }

    /**
     * Text wins first, so bytes 0x31 0x32 give 12, not a binary value. Otherwise the first two
     * bytes are read as a little-endian unsigned 16-bit value and extra bytes are ignored: [0x2C,
     * 0x01] gives 0x012C = 300. A single byte gives 0..255.
     */
    internal fun parseBleUnsignedValue(bytes: ByteArray): Int? {
        parseBleAsciiInt(bytes)?.let { return it }
        if (bytes.isEmpty()) return null
        if (bytes.size == 1) {
            return bytes[0].toInt() and 0xFF
        }
        return ((bytes[1].toInt() and 0xFF) shl 8) or (bytes[0].toInt() and 0xFF)
    }

    /**
     * Uses the same text-first rule. A single byte is sign-extended, so 0xFF gives -1. Two bytes
     * are read as two's complement: [0x18, 0xFC] gives 0xFC18 = 64536, and because the high bit is
     * set the result is 64536 - 65536 = -1000.
     */
    internal fun parseBleSignedValue(bytes: ByteArray): Int? {
        parseBleAsciiInt(bytes)?.let { return it }
        if (bytes.isEmpty()) return null
        if (bytes.size == 1) {
            return bytes[0].toInt()
        }
        val raw = ((bytes[1].toInt() and 0xFF) shl 8) or (bytes[0].toInt() and 0xFF)
        return if (raw and 0x8000 != 0) raw - 0x10000 else raw
    }

    /**
     * The value is in hundredths: -1000 gives -10.0 and 2537 gives 25.37.
     */
    internal fun parseBleTemperatureValue(bytes: ByteArray): Double? =
        parseBleSignedValue(bytes)?.let { it / 100.0 }

    /**
     * Starts one read at a time; the next read begins from handleBleCharacteristicRead after the
     * current callback arrives. An empty queue finalizes the session. A null gatt returns without
     * finalizing, so the session stays pending.
     */
    private fun drainBleReadQueue(session: BleConnectSession) {
        val gatt = session.gatt ?: return
        val nextRead = session.readQueue.pollFirst()
        if (nextRead == null) {
            finalizeBleConnection(session)
            return
        }
        session.currentRead = nextRead
        val started = runCatching {
            gatt.readCharacteristic(nextRead.characteristic)
        }.getOrDefault(false)
        // A read that fails to start is dropped and the next one is tried at once; recursion depth
        // is bounded by the queue length.
        if (!started) {
            session.currentRead = null
            drainBleReadQueue(session)
        }
    }

    private fun handleBleCharacteristicRead(
        deviceId: String,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int,
    ) {
        // Callbacks for a device with no pending session, such as after cleanup or finalize, are
        // ignored.
        val session = pendingBleSessions[deviceId] ?: return
        val currentRead = session.currentRead
        // A mismatched UUID or a failed status leaves the key unset but still advances the queue,
        // so one bad read does not stall the session.
        if (
            currentRead != null &&
            currentRead.characteristic.uuid == characteristic.uuid &&
            status == BluetoothGatt.GATT_SUCCESS
        ) {
            val parsedValue = currentRead.parser(value)
            session.telemetry[currentRead.key] = parsedValue
            // A non-null heart rate is also copied into the live map, which persists until
            // cleanup, so later merges see the newest value from either path.
            if (currentRead.key == "heartRate") {
                parsedValue?.let { heartRate ->
                    liveBleTelemetry.getOrPut(deviceId) { mutableMapOf() }["heartRate"] = heartRate
                }
            }
        }
        session.currentRead = null
        drainBleReadQueue(session)
    }

    /**
     * Notification path: every characteristic except heart rate is ignored, and payloads that
     * cannot be parsed are dropped.
     */
    private fun handleLiveBleCharacteristicUpdate(
        deviceId: String,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        if (characteristic.uuid != ESP32_HEART_RATE_CHARACTERISTIC_UUID) return
        val heartRate = parseBleUnsignedValue(value) ?: return
        liveBleTelemetry.getOrPut(deviceId) { mutableMapOf() }["heartRate"] = heartRate
    }

    private fun finalizeBleConnection(session: BleConnectSession) {
        // The pending entry is removed first so that late read callbacks are ignored; a null gatt
        // then ends the session without resolving.
        val deviceId = session.device.address ?: return
        pendingBleSessions.remove(deviceId)
        val gatt = session.gatt ?: return
        // Live values are put after session values, so a key present in both takes the
        // notification value.
        val mergedTelemetry = linkedMapOf<String, Any?>().apply {
            putAll(session.telemetry)
            liveBleTelemetry[deviceId]?.forEach { (key, value) ->
                put(key, value)
            }
        }
        // Battery is clamped to 0..100: 120 gives 100 and -5 gives 0. A missing or non-numeric
        // value gives null.
        val battery = (mergedTelemetry["battery"] as? Number)?.toInt()?.coerceIn(0, 100)
        when (session.purpose) {
            BleSessionPurpose.CONNECT -> {
                // Only connect sessions register as active and start the keep-alive service.
                activeBleConnections[deviceId] = gatt
                startBleKeepAliveServiceIfNeeded()
                // An empty merge leaves any earlier cached payload for this device unchanged.
                if (mergedTelemetry.isNotEmpty()) {
                    val telemetryPayload = buildBleTelemetryPayload(
                        deviceId = deviceId,
                        telemetry = mergedTelemetry,
                        rssi = session.rssi,
                        battery = battery,
                    )
                    // Cache a deep copy of the telemetry payload.
                    lastBleTelemetryPayloads[deviceId] = JSONObject(telemetryPayload.toString())
                }
                // The device name falls back to a fixed label when safeDeviceName returns null.
                resolve(
                    session.requestId,
                    buildBleDevicePayload(
                        deviceId = deviceId,
                        name = safeDeviceName(session.device) ?: "ESP32-S3-Monitor",
                        model = "ESP32 Oxygen Monitor",
                        rssi = session.rssi,
                        battery = battery,
                        telemetry = mergedTelemetry,
                    ),
                )
            }
            // Telemetry reads always refresh the cache, even when empty, and never touch the
            // active map.
            BleSessionPurpose.READ_TELEMETRY -> {
                val telemetryPayload = buildBleTelemetryPayload(
                    deviceId = deviceId,
                    telemetry = mergedTelemetry,
                    rssi = session.rssi,
                    battery = battery,
                )
                // The cache holds a reparsed copy, so in-place patching by flow writes never
                // alters the object passed to resolve.
                lastBleTelemetryPayloads[deviceId] = JSONObject(telemetryPayload.toString())
                resolve(session.requestId, telemetryPayload)
            }
        }
    }

    /**
     * Each disconnect and close call is wrapped separately, so a disconnect that throws does not
     * skip close.
     */
    private fun cleanupBleConnection(deviceId: String) {
        pendingBleSessions.remove(deviceId)?.let { session ->
            session.gatt?.let { sessionGatt ->
                runCatching { sessionGatt.disconnect() }
                runCatching { sessionGatt.close() }
            }
        }
        activeBleConnections.remove(deviceId)?.let { activeGatt ->
            runCatching { activeGatt.disconnect() }
            runCatching { activeGatt.close() }
        }
        liveBleTelemetry.remove(deviceId)
        lastBleTelemetryPayloads.remove(deviceId)
        // Removing the write owner makes any scheduled flow retry return at its ownership check.
        pendingBleControlWrites.remove(deviceId)
        stopBleKeepAliveServiceIfIdle()
    }

    /**
     * Validates the request, resolves the target level and takes write ownership before handing
     * off to the retrying writer.
     */
    private fun handleBleSetOxygenFlowRequest(requestId: String, payload: Any?) {
        val payloadObj = payload as? JSONObject
        // A missing or non-object payload yields an empty id and a rejection.
        val deviceId = payloadObj?.optString("deviceId")?.trim().orEmpty()
        if (deviceId.isBlank()) {
            reject(requestId, "缺少蓝牙设备标识，无法设置供氧速率。")
            return
        }

        val gatt = activeBleConnections[deviceId]
        if (gatt == null) {
            reject(requestId, "蓝牙设备未连接，无法设置供氧速率。")
            return
        }

        // Key precedence is flowPercent, then level, then flowLpm, which is converted by
        // oxygenFlowLpmToLevel. A key that is present but non-numeric yields NaN rather than
        // falling through to the next key.
        val requestedFlowPercent = when {
            payloadObj?.has("flowPercent") == true -> payloadObj.optDouble("flowPercent", Double.NaN)
            payloadObj?.has("level") == true -> payloadObj.optDouble("level", Double.NaN)
            payloadObj?.has("flowLpm") == true -> oxygenFlowLpmToLevel(
                payloadObj.optDouble("flowLpm", Double.NaN),
            )
            else -> Double.NaN
        }

        // Any non-finite result, including the case where no recognized key is present, falls back
        // to level 1.
        val normalizedFlowPercent = if (requestedFlowPercent.isFinite()) {
            clampOxygenFlowLevel(requestedFlowPercent)
        } else {
            1
        }
        val normalizedFlowLpm = oxygenFlowLevelToLpm(normalizedFlowPercent)
        val existingWriteRequestId = pendingBleControlWrites[deviceId]
        // Only one write may be pending per device. The same request id may re-enter, but a
        // different id is rejected while the first is pending.
        if (existingWriteRequestId != null && existingWriteRequestId != requestId) {
            reject(requestId, "上一条供氧指令仍在写入，请稍后重试。")
            return
        }
        pendingBleControlWrites[deviceId] = requestId

        performBleSetOxygenFlowRequest(
            requestId = requestId,
            deviceId = deviceId,
            normalizedFlowPercent = normalizedFlowPercent,
            normalizedFlowLpm = normalizedFlowLpm,
            attempt = 0,
        )
    }

    private fun performBleSetOxygenFlowRequest(
        requestId: String,
        deviceId: String,
        normalizedFlowPercent: Int,
        normalizedFlowLpm: Double,
        attempt: Int,
    ) {
        // Stale retries exit here when the owner has changed or been cleared.
        if (pendingBleControlWrites[deviceId] != requestId) return
        // Waits while a telemetry read holds the link, up to 8 delays of 160 ms (about 1.3 s),
        // then rejects. The attempt counter carries over into the write-retry phase below.
        if (pendingBleSessions[deviceId]?.purpose == BleSessionPurpose.READ_TELEMETRY) {
            if (attempt < 8) {
                mainHandler.postDelayed({
                    performBleSetOxygenFlowRequest(requestId, deviceId, normalizedFlowPercent, normalizedFlowLpm, attempt + 1)
                }, 160)
                return
            }
            pendingBleControlWrites.remove(deviceId)
            reject(requestId, "设备数据同步中，供氧写入超时，请稍后再试。")
            return
        }

        val gatt = activeBleConnections[deviceId]
        if (gatt == null) {
            pendingBleControlWrites.remove(deviceId)
            reject(requestId, "蓝牙设备未连接，无法设置供氧速率。")
            return
        }

        val service = gatt.getService(ESP32_SYSTEM_STATUS_SERVICE_UUID)
        val settingCharacteristic = service?.getCharacteristic(ESP32_OXYGEN_SETTING_CHARACTERISTIC_UUID)
        val flowCharacteristic = service?.getCharacteristic(ESP32_OXYGEN_FLOW_CHARACTERISTIC_UUID)
        val hasWritableOxygenCharacteristic =
            supportsBleCharacteristicWrite(settingCharacteristic) ||
                supportsBleCharacteristicWrite(flowCharacteristic)

        if (!hasWritableOxygenCharacteristic) {
            pendingBleControlWrites.remove(deviceId)
            Log.w(
                "PlateauGuardian",
                "BLE oxygen write skipped: no writable characteristic exposed for $deviceId.",
            )
            reject(requestId, "供氧速率写入失败，请确认设备已暴露可写控制特征。")
            return
        }

        // The setting characteristic receives the level as ASCII text, so level 3 becomes the
        // single byte "3".
        val settingText = normalizedFlowPercent.toString().toByteArray(Charsets.UTF_8)
        val wroteSetting = writeBleControlCharacteristic(
            gatt = gatt,
            characteristic = settingCharacteristic,
            payloadBytes = settingText,
        )
        // The flow characteristic is tried only when the setting write fails, and it receives the
        // level as little-endian 16 bits: 3 becomes [0x03, 0x00].
        val wroteFlowLevel = if (wroteSetting) {
            false
        } else {
            val flowBytes = byteArrayOf(
                (normalizedFlowPercent and 0xFF).toByte(),
                ((normalizedFlowPercent shr 8) and 0xFF).toByte(),
            )
            writeBleControlCharacteristic(
                gatt = gatt,
                characteristic = flowCharacteristic,
                payloadBytes = flowBytes,
            )
        }
        if (!wroteSetting && !wroteFlowLevel) {
            // Retries while attempt is below 11. Because the counter is shared with the waiting
            // phase, a request that waited 8 times gets only 3 write retries.
            if (attempt < 11) {
                Log.w(
                    "PlateauGuardian",
                    "BLE oxygen write retry for $deviceId (attempt=$attempt).",
                )
                mainHandler.postDelayed({
                    performBleSetOxygenFlowRequest(requestId, deviceId, normalizedFlowPercent, normalizedFlowLpm, attempt + 1)
                }, 160)
                return
            }
            pendingBleControlWrites.remove(deviceId)
            reject(requestId, "供氧速率写入失败，请稍后重试。")
            return
        }

        // Patches the cached telemetry so readers see the new setting without a fresh read;
        // oxygenFlow receives the level, not litres per minute.
        lastBleTelemetryPayloads[deviceId]?.let { payloadObj ->
            val telemetryJson = payloadObj.optJSONObject("telemetry") ?: JSONObject()
            telemetryJson.put("oxygenSetting", normalizedFlowPercent)
            telemetryJson.put("oxygenFlow", normalizedFlowPercent)
            telemetryJson.put("oxygenFlowLpm", normalizedFlowLpm)
            payloadObj.put("telemetry", telemetryJson)
        }

        // Write ownership is released before resolving, so the next flow request for this device
        // is accepted.
        pendingBleControlWrites.remove(deviceId)
        resolve(
            requestId,
            JSONObject()
                .put("status", "ok")
                .put("level", normalizedFlowPercent)
                .put("flowPercent", normalizedFlowPercent)
                .put("flowLpm", normalizedFlowLpm),
        )
    }

}
