package com.garberex.plateauguardian

/**
 * Uses the signed parser, unlike the unsigned payload parsers.
 */
internal class BleOxygenDensityPayloadParser(
    private val activity: MainActivity
) : (ByteArray) -> Int? {
    override fun invoke(bytes: ByteArray): Int? = activity.parseBleSignedValue(bytes)
}
