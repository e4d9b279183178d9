package com.garberex.plateauguardian

/**
 * Delegates to the activity's unsigned parser and returns its result unchanged.
 */
internal class BleSpO2PayloadParser(
    private val activity: MainActivity
) : (ByteArray) -> Int? {
    /**
     * A null result from the parser is passed through as null.
     */
    override fun invoke(bytes: ByteArray): Int? = activity.parseBleUnsignedValue(bytes)
}
