package com.garberex.plateauguardian

import android.bluetooth.BluetoothGattCharacteristic

/**
 * One characteristic read of a session: the value parsed from it is stored under key.
 */
internal class BleReadSpec(
    val key: String,
    val characteristic: BluetoothGattCharacteristic,
    val parser: (ByteArray) -> Any?,
)
