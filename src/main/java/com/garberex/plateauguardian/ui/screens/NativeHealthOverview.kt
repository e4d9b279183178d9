/*
 * Holds one health summary: the latest SpO2, heart rate, HRV and altitude (null when absent), a
 * sample count, trend samples, and a risk level with advice, which default to "--" and a prompt to
 * assess or connect a device.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeHealthOverview(
    val spo2: Int? = null,
    val heartRate: Int? = null,
    val hrv: Int? = null,
    val altitude: Int? = null,
    val sampleCount: Int = 0,
    val trend: List<NativeHealthTrendSample> = emptyList(),
    val riskLevel: String = "--",
    val riskAdvice: String = "暂无有效健康数据，请先完成评估或连接设备。",
)
