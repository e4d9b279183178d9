/*
 * Implements NativeLocationProvider by forwarding permission and current-position requests to
 * MainActivity, passing each requestId through unchanged.
 */
package com.garberex.plateauguardian

internal class SystemNativeLocationProvider : NativeLocationProvider {
    override val providerName = "system"

    override fun requestPermission(activity: MainActivity, requestId: String) {
        activity.requestSystemLocationPermission(requestId)
    }

    override fun getCurrentPosition(activity: MainActivity, requestId: String) {
        // Unlike the permission request, this call also passes providerName.
        activity.requestSystemCurrentLocation(requestId, providerName)
    }
}
