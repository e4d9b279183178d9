package com.garberex.plateauguardian

/**
 * The only payload parser yielding a Double, via the temperature parser.
 */
internal class BleInternalTemperaturePayloadParser(
    private val activity: MainActivity
) : (ByteArray) -> Double? {
    override fun invoke(bytes: ByteArray): Double? = activity.parseBleTemperatureValue(bytes)
}
