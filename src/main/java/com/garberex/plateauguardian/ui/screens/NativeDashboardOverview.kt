/*
 * Bundles the device, health and event summaries, each defaulting to its no-argument instance.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeDashboardOverview(
    val device: NativeDeviceOverview = NativeDeviceOverview(),
    val health: NativeHealthOverview = NativeHealthOverview(),
    val events: NativeEventsOverview = NativeEventsOverview(),
)
