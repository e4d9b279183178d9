package com.garberex.plateauguardian

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import java.util.ArrayDeque

/**
 * State of one connect or telemetry-read request for a device: the reads still to run, the one in
 * flight and the values read so far, in read order.
 */
internal class BleConnectSession(
    val requestId: String,
    val purpose: BleSessionPurpose,
    val device: BluetoothDevice,
    var rssi: Int,
    var gatt: BluetoothGatt? = null,
) {
    val readQueue = ArrayDeque<BleReadSpec>()
    var currentRead: BleReadSpec? = null
    val telemetry = LinkedHashMap<String, Any?>()
}
