package com.garberex.plateauguardian.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.garberex.plateauguardian.ui.NativePageFrame
import kotlin.math.roundToInt

@Composable
fun NativeHealthDetailsScreen(
    sessionStore: GuardSessionStore,
    onBack: () -> Unit,
) {
    val selectedMetric = remember { mutableStateOf("spo2") }
    val timeRange = remember { mutableStateOf("day") }
    val trendResponse = remember { mutableStateOf(NativeHealthTrendResponse("spo2", "day", 0)) }
    val loadMessage = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(true) }

    // Runs once per entry into composition; a failure here only sets the message and does not stop
    // the trend load below.
    LaunchedEffect(Unit) {
        runCatching { sessionStore.refreshDashboardOverview() }
            .onFailure { loadMessage.value = it.message ?: "健康详情同步失败" }
    }

    // Reloads the overview and the trend whenever the metric or the time range changes.
    LaunchedEffect(selectedMetric.value, timeRange.value) {
        isLoading.value = true
        runCatching {
            sessionStore.refreshDashboardOverview()
            sessionStore.fetchHealthTrends(
                metric = selectedMetric.value,
                timeRange = timeRange.value,
            )
        }.onSuccess {
            val response = aggregateHealthTrendResponse(it)
            trendResponse.value = response
            // A null message clears any earlier error once points arrive; an empty list shows the
            // no-trend notice instead.
            loadMessage.value = response.points.takeIf { it.isEmpty() }?.let { "暂无可展示趋势" }
        }.onFailure {
            // On failure, clear the points for the current metric and range so the previous
            // selection's trend is not shown under the new labels.
            trendResponse.value = NativeHealthTrendResponse(selectedMetric.value, timeRange.value, 0)
            loadMessage.value = it.message ?: "趋势数据暂不可用"
        }
        isLoading.value = false
    }

    val health = sessionStore.dashboardOverview.health
    val metricValue = selectedMetric.value
    // Any metric other than "heart_rate" is shown as blood oxygen.
    val currentValue = if (metricValue == "heart_rate") health.heartRate else health.spo2
    val companionValue = if (metricValue == "heart_rate") health.spo2 else health.heartRate
    val metricLabel = if (metricValue == "heart_rate") "心率" else "血氧饱和度"
    val unitLabel = if (metricValue == "heart_rate") "bpm" else "%"
    val companionLabel = if (metricValue == "heart_rate") "血氧饱和度" else "心率"
    val companionUnitLabel = if (metricValue == "heart_rate") "%" else "bpm"
    val tone = resolveNativeHealthTone(metricValue, currentValue)
    val trendSummary = summarizeNativeHealthTrend(trendResponse.value.points)
    val trendLabel = trendSummary?.delta?.let { delta ->
        when {
            delta == 0 -> "持平"
            // A negative delta already carries its minus sign, so only positives get "+", e.g. 3
            // gives "+3" and -2 gives "-2".
            delta > 0 -> "较起点 +$delta"
            else -> "较起点 $delta"
        }
    } ?: "暂无趋势"
    // Recomputed only when the metric or point list changes; values are rounded first, e.g. 97.6
    // becomes 98.
    val distribution = remember(metricValue, trendResponse.value.points) {
        buildNativeDistribution(
            metricValue,
            trendResponse.value.points.map { point -> point.value.roundToInt() },
        )
    }
    // Last four points with the final one first; fewer than four yields all of them.
    val recentRecords = trendResponse.value.points.takeLast(4).reversed()

    NativePageFrame(
        title = "健康详情",
        subtitle = "原生页按 web 的生命体征详情结构展示当前值、趋势、分布和最近记录。",
        onBack = onBack,
    ) {
        renderHealthDetailsContent(
            metricLabel = metricLabel,
            currentValue = currentValue,
            unitLabel = unitLabel,
            tone = tone,
            snapshot = trendSummary,
            trendLabel = trendLabel,
            companionLabel = companionLabel,
            companionValue = companionValue,
            companionUnitLabel = companionUnitLabel,
            distribution = distribution,
            recentRecords = recentRecords,
            selectedMetric = selectedMetric,
            trendResponse = trendResponse,
            timeRange = timeRange,
            isLoading = isLoading,
            loadMessage = loadMessage,
        )
    }

}
