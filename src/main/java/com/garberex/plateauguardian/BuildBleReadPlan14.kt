package com.garberex.plateauguardian

/**
 * The only plan here yielding a Double, via the temperature parser.
 */
internal class BuildBleReadPlan14(
    private val activity: MainActivity
) : (ByteArray) -> Double? {
    override fun invoke(bytes: ByteArray): Double? = activity.parseBleTemperatureValue(bytes)
}
