/*
 * Drives the page's BLE bridge methods on Robolectric's Bluetooth shadows and checks each answer
 * the page resolves or rejects. The extension helpers turn Bluetooth on, build a fake monitor with
 * two services and connect to it. After the scan test, every test starts from a connected GATT
 * whose reads answer with the values set in monitorServices. Tests control timing by leaving one
 * characteristic's value null so that a read stays in flight. They then answer that read by hand
 * through the shadow's callback and advance time with idle.
 */
package com.garberex.plateauguardian

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import java.nio.ByteBuffer
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

/**
 * The monitor's two primary services. USER_SERVICE holds one characteristic and is also the UUID
 * the scan test advertises.
 */
private val SYSTEM_SERVICE = UUID.fromString("ca050000-ff1b-4953-93b4-79233711e18c")
private val USER_SERVICE: UUID = UUID.fromString("ca050001-ff1b-4953-93b4-79233711e18c")
/**
 * Fills n into the template as four lowercase hex digits, so esp32(0xa) and esp32(10) give the
 * same UUID.
 */
private fun esp32(n: Int) = UUID.fromString("5696%04x-095e-4984-bc0c-c1c955c1ca5e".format(n))
private val HEART_RATE: UUID = esp32(8)
private val SETTING: UUID = esp32(3)
private val FLOW: UUID = esp32(0xa)
private val ESP_TEMPERATURE: UUID = esp32(0xc)

// The BLE side of BridgePage: Bluetooth on with its permissions, and the ESP32 monitor (its services, a connect).
const val MONITOR = "24:0A:C4:00:00:01"
/**
 * The adapter is read from the activity's BluetoothManager on every access; connect asserts it is
 * non-null with !!.
 */
val BridgePage.adapter: BluetoothAdapter? get() = activity.getSystemService(BluetoothManager::class.java).adapter

fun BridgePage.bluetoothOn() {
    // Grants both the scan and connect permissions. Without them, the permission test shows that a
    // scan asks for permission and is rejected when it is denied.
    shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(true)
}

/** Connects the page to the monitor at [address]; returns its GATT with the monitor's services. */
fun BridgePage.connect(id: String, address: String = MONITOR, settingWritable: Boolean = true): BluetoothGatt {
    bluetoothOn()
    // The call must come first, because it opens the GATT that last() then picks, rather than an
    // earlier link to the same device.
    call(id, "connectBleDevice", """{"deviceId":"$address"}""")
    val device = adapter!!.getRemoteDevice(address)
    shadowOf(device).setName("ESP32-S3-Monitor")
    val gatt = shadowOf(device).bluetoothGatts.last()
    // Services are added before the connection change so that the page finds them when it
    // discovers services after connecting. The RSSI of -52 becomes the resolved device's rssi.
    monitorServices(settingWritable).forEach { shadowOf(gatt).addDiscoverableService(it) }
    shadowOf(gatt).setRssi(-52)
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    // idle runs the queued reads, so when this returns the connect has already resolved under its
    // id.
    idle()
    return gatt
}

/** The monitor's two services; reads answer text or little-endian binary as the ESP32 sends them. */
private fun monitorServices(settingWritable: Boolean): List<BluetoothGattService> {
    val system = BluetoothGattService(SYSTEM_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val user = BluetoothGattService(USER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    // Every characteristic is readable; extra adds write or notify. The initial value is what the
    // shadow returns to reads.
    fun add(service: BluetoothGattService, uuid: UUID, value: ByteArray, extra: Int = 0) =
        BluetoothGattCharacteristic(uuid, PROPERTY_READ or extra, 0).also { it.value = value; service.addCharacteristic(it) }
    // The standard Battery Level characteristic. 120 is above 100, which shows the device field
    // being clamped while telemetry keeps the raw value.
    add(system, UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), byteArrayOf(120))
    add(system, esp32(0), "1".toByteArray())
    add(system, esp32(1), byteArrayOf(0x2C, 0x01))
    add(system, esp32(2), "97".toByteArray())
    // The setting accepts writes only when settingWritable is true. The fallback test turns it off
    // so that flow writes go to FLOW instead.
    add(system, SETTING, "40".toByteArray(), if (settingWritable) PROPERTY_WRITE else 0)
    add(user, esp32(4), byteArrayOf(16))
    add(system, esp32(5), byteArrayOf(2))
    add(system, esp32(6), byteArrayOf(0))
    add(system, esp32(7), byteArrayOf(1))
    // Heart rate is the only characteristic that can notify. It carries the 0x2902 client
    // configuration descriptor that connect writes to turn notifications on.
    add(system, HEART_RATE, byteArrayOf(72), PROPERTY_NOTIFY).addDescriptor(
        BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0),
    )
    add(system, esp32(9), byteArrayOf(0xFF.toByte()))
    // FLOW is also writable; in the fallback test it takes the level as two little-endian bytes.
    add(system, FLOW, byteArrayOf(40, 0), PROPERTY_WRITE)
    // Text in hundredths: 3650 reads as 36.5, which becomes the vitals temperature.
    add(system, esp32(0xb), "3650".toByteArray())
    // 0xFC18 as a signed 16-bit value is -1000, which is -10.0 in hundredths.
    add(system, ESP_TEMPERATURE, byteArrayOf(0x18, 0xFC.toByte()))
    return listOf(system, user)
}

/**
 * Searches every service and throws NoSuchElementException when no service has the UUID.
 */
private fun BluetoothGatt.characteristic(uuid: UUID): BluetoothGattCharacteristic =
    services.firstNotNullOf { it.getCharacteristic(uuid) }

@RunWith(RobolectricTestRunner::class)
class BridgeBleTest {
    /**
     * Builds a result with RSSI -48 from raw advertisement bytes. With no bytes the record is
     * empty, so only the name set on the device shadow can match.
     */
    private fun scanResult(name: String?, address: String, vararg advertisement: Byte): ScanResult {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        return ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(*advertisement)), -48, 0L)
    }

    @Test
    fun scanFindsTheMonitorByNameOrServiceUuidAndTimesOutAfter12s() {
        val p = BridgePage()
        p.bluetoothOn()
        val scanner = shadowOf(p.adapter!!.bluetoothLeScanner)
        p.call("s1", "scanBleDevice")
        // The second scan is rejected while the first is still running, not queued behind it.
        p.call("s2", "scanBleDevice")
        assertEquals("已有蓝牙扫描正在进行，请稍后再试。", p.rejected("s2"))
        // The non-matching name is ignored and the scan keeps going. The lower-case monitor name
        // then matches, so the name match ignores case.
        scanner.scanCallbacks.single().onScanResult(1, scanResult("Kettle", "11:22:33:44:55:66"))
        scanner.scanCallbacks.single().onScanResult(1, scanResult("esp32-s3-monitor", MONITOR))
        p.idle()
        val found = p.resolved("s1")
        assertEquals(listOf(MONITOR, "esp32-s3-monitor", -48), listOf(found["id"], found["name"], found["rssi"]))
        // A match stops the scan, so no scan callback is left registered.
        assertTrue(scanner.scanCallbacks.isEmpty())

        // No name, but the user-status service UUID (little-endian) in the complete 128-bit list.
        val userService = byteArrayOf(17, 7) + USER_SERVICE.let {
            // Writes the UUID big-endian and reverses all 16 bytes to get the advertised order. 17
            // counts the type byte plus the 16 UUID bytes.
            ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array().reversedArray()
        }
        p.call("s3", "scanBleDevice")
        scanner.scanCallbacks.single().onScanResult(1, scanResult(null, "24:0A:C4:00:00:02", *userService))
        p.idle()
        // A nameless device matched only by its service is resolved under the default monitor
        // name.
        assertEquals("ESP32-S3-Monitor", p.resolved("s3")["name"])

        p.call("s4", "scanBleDevice")
        // At 11999 ms the last message is still s3's resolve, so s4 is still pending. One more
        // millisecond reaches the 12 s timeout.
        p.idle(11_999)
        assertEquals("resolve s3", p.last)
        p.idle(1)
        assertEquals("未发现符合协议的高原智卫蓝牙设备。", p.rejected("s4"))
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test
    fun connectReadsThePlanInOrderTurnsOnHeartRateNotificationsAndResolvesTheDevice() {
        val p = BridgePage()
        val gatt = p.connect("c1")
        val device = p.resolved("c1")
        val telemetry = device.getJSONObject("telemetry")
        // The keys must come back in read order, starting with battery and ending with
        // espTemperatureCelsius.
        assertEquals(
            listOf("battery", "workingState", "oxygenSensor", "spo2", "oxygenSetting", "breathStatus", "modeStatus",
                "wifiStatus", "bleLinkStatus", "heartRate", "oxygenDensity", "oxygenFlow", "oxygenTemperature", "espTemperatureCelsius"),
            telemetry.keys().asSequence().toList(),
        )
        // Text "97", little-endian 0x012C, signed 0xFF, signed hundredths 0xFC18; battery 120 clamped to 100.
        assertEquals(listOf(97, 300, -1, -10.0, 120), listOf(telemetry["spo2"], telemetry["oxygenSensor"],
            telemetry["oxygenDensity"], telemetry.getDouble("espTemperatureCelsius"), telemetry["battery"]))
        // The device's battery is clamped to 100 while telemetry keeps the raw 120. The rssi here
        // is the -52 set on the GATT.
        assertEquals(listOf(MONITOR, "ESP32-S3-Monitor", -52, 100), listOf(device["id"], device["name"], device["rssi"], device["battery"]))
        val cccd = gatt.characteristic(HEART_RATE).descriptors.single()
        // Connect has written ENABLE_NOTIFICATION_VALUE to the heart-rate descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.value)
    }

    @Test
    fun readTelemetryAnswersFromCacheWhileBusyAndMergesHeartRateNotifications() {
        val p = BridgePage()
        val gatt = p.connect("c1")
        // With no value, the temperature read, which is last in the plan, gets no reply, so r1
        // stays in flight.
        val temperature = gatt.characteristic(ESP_TEMPERATURE).apply { value = null } // no answer yet
        p.call("r1", "readBleTelemetry", """{"deviceId":"$MONITOR"}""")
        p.call("r2", "readBleTelemetry", """{"deviceId":"$MONITOR"}""")
        // r2 arrives while r1 is reading and is answered from the cache, which still holds the 72
        // read at connect.
        assertEquals(72, p.resolved("r2").getJSONObject("vitals")["heartRate"])

        // A notification after the heart-rate read overrides the value read.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, gatt.characteristic(HEART_RATE), byteArrayOf(88))
        // Answering the held read by hand finishes r1. 0x0929 is 2345, which gives 23.45.
        shadowOf(gatt).gattCallback.onCharacteristicRead(gatt, temperature, byteArrayOf(0x29, 0x09), BluetoothGatt.GATT_SUCCESS)
        p.idle()
        val read = p.resolved("r1")
        val vitals = read.getJSONObject("vitals")
        // 36.5 comes from the text 3650, and the respiratory rate of 16 comes from the
        // user-service byte.
        assertEquals(listOf(97, 88, 16, 36.5), listOf(vitals["spo2"], vitals["heartRate"], vitals["respiratoryRate"], vitals["temperature"]))
        assertEquals(listOf(MONITOR, 100, -52, 23.45), listOf(read["deviceId"], read["battery"], read["rssi"],
            read.getJSONObject("telemetry").getDouble("espTemperatureCelsius")))
    }

    @Test
    fun flowRateClampsFlowPercentLevelAndFlowLpm() {
        val p = BridgePage()
        val gatt = p.connect("c1")
        // Each input maps to a level from 1 to 120. 500 percent clamps to 120, and level 0.2 ends
        // at the floor of 1. 0.4 L/min gives (0.4-0.2)/0.8*119+1 = 30.75, which comes to 31. An
        // empty payload falls back to 1.
        val cases = listOf("""{"flowPercent":500}""" to 120, """{"level":0.2}""" to 1, """{"flowLpm":0.4}""" to 31, "{}" to 1)
        cases.forEachIndexed { i, (flow, level) ->
            p.call("w$i", "setBleOxygenFlowRate", JSONObject(flow).put("deviceId", MONITOR).toString())
            val answer = p.resolved("w$i")
            assertEquals(listOf("ok", level, level), listOf(answer["status"], answer["level"], answer["flowPercent"]))
            // Litres per minute run linearly from 0.2 at level 1 to 1.0 at level 120; level 31
            // gives 0.2+0.8*30/119, about 0.4017.
            assertEquals(0.2 + 0.8 * (level - 1) / 119, answer.getDouble("flowLpm"), 1e-9)
            // With the setting writable, the level is sent as decimal text.
            assertEquals("$level", String(shadowOf(gatt).latestWrittenBytes))
        }
    }

    @Test
    fun flowRateFallsBackToTheFlowCharacteristicWhenTheSettingIsNotWritable() {
        val p = BridgePage()
        val gatt = p.connect("c1", settingWritable = false)
        // 300 clamps to 120 and is written to FLOW as the two little-endian bytes 120, 0.
        p.call("w1", "setBleOxygenFlowRate", """{"deviceId":"$MONITOR","level":300}""")
        assertEquals(120, p.resolved("w1")["level"])
        assertArrayEquals(byteArrayOf(120, 0), gatt.characteristic(FLOW).value)
        assertArrayEquals(byteArrayOf(120, 0), shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun flowWriteWaitsForARunningReadTakesOneWritePerDeviceAndPatchesTheCache() {
        val p = BridgePage()
        val gatt = p.connect("c1")
        val temperature = gatt.characteristic(ESP_TEMPERATURE).apply { value = null }
        p.call("r1", "readBleTelemetry", """{"deviceId":"$MONITOR"}""")
        p.call("w1", "setBleOxygenFlowRate", """{"deviceId":"$MONITOR","flowLpm":0.4}""")
        // w1 waits behind the running read. w2 is rejected because each device takes only one
        // write at a time.
        p.call("w2", "setBleOxygenFlowRate", """{"deviceId":"$MONITOR","level":5}""")
        assertEquals("上一条供氧指令仍在写入，请稍后重试。", p.rejected("w2"))
        p.call("r2", "readBleTelemetry", """{"deviceId":"$MONITOR"}""")
        // While w1 waits, the cache still holds the 40 read at connect.
        assertEquals(40, p.resolved("r2").getJSONObject("telemetry")["oxygenSetting"])

        shadowOf(gatt).gattCallback.onCharacteristicRead(gatt, temperature, byteArrayOf(0x29, 0x09), BluetoothGatt.GATT_SUCCESS)
        p.idle()
        assertEquals("resolve r1", p.last)
        // The write runs only after r1 resolves plus a further 160 ms.
        p.idle(160)
        assertEquals(31, p.resolved("w1")["level"])
        assertEquals("31", String(shadowOf(gatt).latestWrittenBytes))

        p.call("r3", "readBleTelemetry", """{"deviceId":"$MONITOR"}""")
        p.call("r4", "readBleTelemetry", """{"deviceId":"$MONITOR"}""")
        val cached = p.resolved("r4").getJSONObject("telemetry")
        // r4 is answered from the cache while r3 reads. It shows w1's level patched into both
        // oxygenSetting and oxygenFlow, with the matching litres per minute.
        assertEquals(listOf(31, 31), listOf(cached["oxygenSetting"], cached["oxygenFlow"]))
        assertEquals(0.2 + 0.8 * 30 / 119, cached.getDouble("oxygenFlowLpm"), 1e-9)
    }

    @Test
    fun flowWriteRejectsWhenItsWaitOrWriteRetriesRunOut() {
        val p = BridgePage()
        val gatt = p.connect("c1")
        // Every write now fails.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
        p.call("w1", "setBleOxygenFlowRate", """{"deviceId":"$MONITOR","level":50}""")
        // After ten 160 ms steps, w1 is still pending while it retries. One more step rejects it.
        p.idle(160L * 10)
        assertEquals("resolve c1", p.last)
        p.idle(160)
        assertEquals("供氧速率写入失败，请稍后重试。", p.rejected("w1"))

        gatt.characteristic(ESP_TEMPERATURE).value = null
        p.call("r1", "readBleTelemetry", """{"deviceId":"$MONITOR"}""")
        p.call("w2", "setBleOxygenFlowRate", """{"deviceId":"$MONITOR","level":50}""")
        // Here the wait behind the held read runs out within eight 160 ms steps, with a timeout
        // message that differs from the write-failure message.
        p.idle(160L * 8)
        assertEquals("设备数据同步中，供氧写入超时，请稍后再试。", p.rejected("w2"))
    }

    @Test
    fun disconnectClosesTheLinkAndABlankIdIsANoop() {
        val p = BridgePage()
        val gatt = p.connect("c1")
        p.call("d1", "disconnectBleDevice", """{"deviceId":"$MONITOR"}""")
        assertEquals("disconnected", p.resolved("d1")["status"])
        // Disconnect closes the GATT, and later reads for the device see no connection.
        assertTrue(shadowOf(gatt).isClosed)
        p.call("r1", "readBleTelemetry", """{"deviceId":"$MONITOR"}""")
        assertEquals("蓝牙设备未连接，请先重新连接。", p.rejected("r1"))
        // An id made only of spaces resolves as noop instead of being rejected.
        p.call("d2", "disconnectBleDevice", """{"deviceId":" "}""")
        assertEquals("noop", p.resolved("d2")["status"])
    }

    @Test
    fun bleRequestsAreRejectedForBadIdsUnconnectedDevicesBluetoothOffOrAbsentAndDeniedPermissions() {
        val p = BridgePage()
        p.call("p1", "scanBleDevice")
        // The scan asks for permissions first, and denying them rejects p1.
        p.answerPermissions(granted = false)
        assertEquals("蓝牙权限未开启，无法连接高原智卫设备。", p.rejected("p1"))

        p.bluetoothOn()
        val other = """{"deviceId":"24:0A:C4:00:00:02"}"""
        // The payloads {}, [] and null all count as a missing id, each with its method's own
        // message. A string that is not an address is not found, and a valid but unconnected
        // address is reported as not connected.
        val rejections = listOf(
            Triple("connectBleDevice", "{}", "缺少蓝牙设备标识，无法连接。"),
            Triple("readBleTelemetry", "[]", "缺少蓝牙设备标识，无法读取生命体征。"),
            Triple("setBleOxygenFlowRate", "null", "缺少蓝牙设备标识，无法设置供氧速率。"),
            Triple("connectBleDevice", """{"deviceId":"not-an-address"}""", "找不到指定的蓝牙设备，请重新扫描。"),
            Triple("readBleTelemetry", other, "蓝牙设备未连接，请先重新连接。"),
            Triple("setBleOxygenFlowRate", other, "蓝牙设备未连接，无法设置供氧速率。"),
        )
        rejections.forEachIndexed { i, (method, payload, message) ->
            p.call("x$i", method, payload)
            assertEquals(method, message, p.rejected("x$i"))
        }
        // A connect still discovering has nothing cached yet.
        p.call("c1", "connectBleDevice", other)
        // c1 never gets a connection change, so its session is still discovering. r1 therefore has
        // neither a link to read from nor cached values.
        p.call("r1", "readBleTelemetry", other)
        assertEquals("蓝牙读取中，请稍后重试。", p.rejected("r1"))

        // With the adapter off, a scan is rejected.
        shadowOf(p.adapter).setEnabled(false)
        p.call("o1", "scanBleDevice")
        assertEquals("蓝牙未开启，请先打开系统蓝牙。", p.rejected("o1"))

        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val q = BridgePage()
        // Only the connect permission is granted, yet the rejection reports that Bluetooth is not
        // supported.
        shadowOf(q.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        q.call("a1", "connectBleDevice", other)
        assertEquals("当前设备不支持蓝牙。", q.rejected("a1"))
    }
}
