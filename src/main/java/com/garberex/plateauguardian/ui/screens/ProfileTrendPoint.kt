/*
 * One trend sample: an integer value stamped with epoch milliseconds.
 */
package com.garberex.plateauguardian.ui.screens

internal data class ProfileTrendPoint(
    val epochMillis: Long,
    val value: Int
)
