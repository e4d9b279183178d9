package com.garberex.plateauguardian

/**
 * Why a BLE session is open: a connect registers the link as active when its reads finish, a
 * telemetry read only answers with the values it read.
 */
internal enum class BleSessionPurpose {
    CONNECT,
    READ_TELEMETRY,
}
