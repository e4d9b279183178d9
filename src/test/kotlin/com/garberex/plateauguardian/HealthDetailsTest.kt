package com.garberex.plateauguardian

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Health details over the stand-in's readings (13800138000) and for a phone without any. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class HealthDetailsTest : NativeAppTest() {
    @SignedIn
    @Test
    fun metricAndPeriodSwitchesLoadTheTrends() {
        openFromProfile("健康详情", "指标切换")
        // SpO2 over 24 h, one 5-minute bucket each: 96 95 94 88 93 91 (average 92, newest 91 is 偏低).
        listOf("血氧饱和度趋势", "偏低", "92", "较起点 -5", "1 次  16%", "2 次  33%", "88 %").forEach { waitFor(it) }
        // Heart rate over 24 h: 80 84 88 112 92 98; over the week also 76 78 72.
        click("心率")
        listOf("心率趋势", "3 次  50%", "98 bpm").forEach { waitFor(it) }
        click("本周")
        waitFor("1 次  11%")
        // A failed load clears the points, so the week's trend is not shown under the month's label.
        stopServer()
        click("本月")
        listOf("暂无最近记录", "Connection refused").forEach { waitFor(it, substring = true) }
    }

    @SignedIn(phone = "13900139000")
    @Test
    fun noReadingsShowTheEmptyState() {
        openFromProfile("健康详情", "指标切换")
        listOf("暂无可展示趋势", "暂无最近记录", "未同步", "暂无趋势").forEach { waitFor(it) }
    }
}
