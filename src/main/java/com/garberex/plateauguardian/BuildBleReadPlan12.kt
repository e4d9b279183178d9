package com.garberex.plateauguardian

/**
 * Uses the signed parser, unlike the unsigned plans above.
 */
internal class BuildBleReadPlan12(
    private val activity: MainActivity
) : (ByteArray) -> Int? {
    override fun invoke(bytes: ByteArray): Int? = activity.parseBleSignedValue(bytes)
}
