/*
 * Device summary whose defaults mean disconnected, no battery reading and zero devices.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeDeviceOverview(
    val connected: Boolean = false,
    val name: String = "高原智卫",
    val batteryLevel: Int? = null,
    val statusText: String = "待连接",
    val totalDevices: Int = 0,
)
