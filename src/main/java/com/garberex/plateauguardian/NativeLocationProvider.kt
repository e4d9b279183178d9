package com.garberex.plateauguardian

/**
 * Every call takes the activity and a request id chosen by the caller.
 */
internal interface NativeLocationProvider {
    fun getCurrentPosition(activity: MainActivity, requestId: String)

    val providerName: String

    fun requestPermission(activity: MainActivity, requestId: String)
}
