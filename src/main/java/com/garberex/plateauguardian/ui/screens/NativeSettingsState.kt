/*
 * Holds sixteen independent on/off settings, grouped by name prefix into notification, privacy and
 * permission flags; being a data class, copy() can change one flag while keeping the rest.
 */
package com.garberex.plateauguardian.ui.screens

/**
 * Defaults leave thirteen flags on; only notificationMarketing, privacyAnalytics and
 * permissionEmergencyAutoCall start false, so a no-argument instance has exactly those three off.
 */
data class NativeSettingsState(
    val notificationCritical: Boolean = true,
    val notificationEngine: Boolean = true,
    val notificationWeather: Boolean = true,
    val notificationReport: Boolean = true,
    val notificationMarketing: Boolean = false,
    val privacyLocation: Boolean = true,
    val privacyHealth: Boolean = true,
    val privacyCloud: Boolean = true,
    val privacyAnalytics: Boolean = false,
    val permissionBackgroundMonitoring: Boolean = true,
    val permissionPreciseLocation: Boolean = true,
    val permissionPushNotifications: Boolean = true,
    val permissionEmergencyAutoCall: Boolean = false,
    val permissionShareLocationForRescue: Boolean = true,
    val permissionPeerSos: Boolean = true,
    val permissionReceivePeerSos: Boolean = true
)
