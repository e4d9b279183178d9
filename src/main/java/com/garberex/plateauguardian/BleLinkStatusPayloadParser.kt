package com.garberex.plateauguardian

/**
 * Delegates to the activity's unsigned parser and returns its result unchanged.
 */
internal class BleLinkStatusPayloadParser(
    private val activity: MainActivity
) : (ByteArray) -> Int? {
    /**
     * A null result from the parser is passed through as null.
     */
    override fun invoke(bytes: ByteArray): Int? = activity.parseBleUnsignedValue(bytes)
}
