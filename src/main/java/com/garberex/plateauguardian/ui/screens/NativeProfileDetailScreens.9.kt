package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun NativeHealthDetailsScreen(
    summary: NativeDeviceSummary?
) {
    var selectedMetric by remember { mutableStateOf("heartRate") }
    var timeRange by remember { mutableStateOf("7d") }
    var trendResponse by remember { mutableStateOf(summary?.healthTrendPayload?.let(::parseNativeHealthTrendResponse)) }
    var loadMessage by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }

    // Restarts whenever the device name, metric or range changes, so every selection change
    // triggers a fresh fetch of up to 30 points with records.
    LaunchedEffect(summary?.deviceName, selectedMetric, timeRange) {
        isLoading = true
        runCatching {
            NativeHealthApi.getDeviceHealthTrendWithFallback(
                deviceName = summary?.deviceName,
                metric = selectedMetric,
                range = timeRange,
                includeRecords = true,
                limit = 30
            )
        }.onSuccess { response ->
            trendResponse = response
            loadMessage = ""
        }.onFailure { error ->
            val fallbackPayload = summary?.healthTrendPayload
                ?.takeIf { summary.healthTrendMetric == selectedMetric && summary.healthTrendRange == timeRange }
            // The cached payload is preferred when it was captured for the same metric and range.
            // Otherwise the cached payload is parsed anyway, and activeTrendResponse below
            // discards it if it does not match.
            trendResponse = fallbackPayload?.let(::parseNativeHealthTrendResponse)
                ?: summary?.healthTrendPayload?.let(::parseNativeHealthTrendResponse)
            // Uses a fixed message when the error carries none.
            loadMessage = error.message ?: "\u52a0\u8f7d\u6700\u65b0\u8d8b\u52bf\u5931\u8d25"
        }
        isLoading = false
    }

    // Card metric keys spell two metrics differently from the selector keys. For example,
    // "bloodPressure" looks up "blood_pressure".
    val selectedCardMetric = when (selectedMetric) {
        "bloodPressure" -> "blood_pressure"
        "respiratory" -> "breath"
        else -> selectedMetric
    }
    // Retries with the raw selector key when no card uses the mapped key.
    val card = nativeHealthCards(summary).firstOrNull { it.metricKey == selectedCardMetric }
        ?: nativeHealthCards(summary).firstOrNull { it.metricKey == selectedMetric }
    // A response is only used when it matches this device, metric and range. A blank range in the
    // response counts as the current range.
    val activeTrendResponse = trendResponse?.takeIf {
        it.device_name == summary?.deviceName &&
            it.metric == selectedMetric &&
            it.range.ifBlank { timeRange } == timeRange
    }
    val trendValues = trendResponse
        ?.takeIf {
            it.device_name == summary?.deviceName &&
                it.metric == selectedMetric &&
                it.range.ifBlank { timeRange } == timeRange
        }
        ?.let { nativeExtractTrendPointValues(it, selectedMetric) }
        .orEmpty()
    // With no matching response, trendValues is empty and the summary rests on the card value
    // alone.
    val trendSummary = nativeBuildTrendSummary(card?.value, trendValues)
    // Blood pressure has its own label for each tone. For other metrics, MUTED falls back to the
    // summary's short label.
    val trendLabel = if (selectedMetric == "bloodPressure") {
        when (trendSummary.tone) {
            NativeHealthTone.COOL -> "\u6536\u7f29/\u8212\u5f20\u6b63\u5e38"
            NativeHealthTone.WARN -> "\u6536\u7f29/\u8212\u5f20\u504f\u9ad8"
            NativeHealthTone.MUTED -> "\u8840\u538b\u6536\u7f29/\u8212\u5f20\u68c0\u67e5"
        }
    } else {
        when (trendSummary.tone) {
            NativeHealthTone.COOL -> "\u8d8b\u52bf\u7a33\u5b9a"
            NativeHealthTone.WARN -> "\u8d8b\u52bf\u6ce2\u52a8"
            NativeHealthTone.MUTED -> trendSummary.shortLabel
        }
    }
    // Blood pressure always gets exactly two bars, each given the full point count.
    val distribution = if (selectedMetric == "bloodPressure") {
        listOf(
            nativeHealthDistributionBar(
                label = "\u6536\u7f29\u538b",
                count = trendValues.size,
                metric = selectedMetric,
                palette = NATIVE_BP_DISTRIBUTION_PALETTE
            ),
            nativeHealthDistributionBar(
                label = "\u8212\u5f20\u538b",
                count = trendValues.size,
                metric = selectedMetric,
                palette = NATIVE_BP_DISTRIBUTION_PALETTE
            )
        )
    } else {
        buildList {
            // A metric with no band entry yields no bars.
            NATIVE_HEALTH_DISTRIBUTION_BANDS[selectedMetric].orEmpty().forEachIndexed { index, band ->
                add(
                    nativeHealthDistributionBar(
                        label = band.label,
                        count = trendValues.size,
                        metric = selectedMetric,
                        palette = band.palette,
                        isOutlier = trendValues.distinct().size <= 1 && index == 1
                    )
                )
            }
        }
    }
    // Recent records come from the cached summary payload, not the fetched response.
    val recentRecords = summary?.healthTrendPayload
        ?.let(::nativeParseJsonObject)
        ?.optJSONArray("records")
        ?.let { rows ->
            buildList {
                // Only the first four rows are read. A row that is not an object is skipped but
                // still uses one of the four slots.
                for (index in 0 until minOf(rows.length(), 4)) {
                    val row = rows.optJSONObject(index) ?: continue
                    add(
                        NativeHealthRecordRowModel(
                            time = nativeFormatRecordTime(row.optString("timestamp_text").ifBlank { row.optString("timestamp") }),
                            source = row.optString("record_source").ifBlank { "\u81ea\u52a8" },
                            value = nativeFormatTrendRecordValue(selectedMetric, row)
                        )
                    )
                }
            }
        }
        .orEmpty()
    // The selected record of the matching response wins. Zero or negative values count as missing
    // and fall back to the card, using systolic for blood pressure.
    val currentValue = activeTrendResponse
        ?.let { nativeExtractHealthMetricValue(it.selected_record, selectedMetric) }
        ?.takeIf { it > 0 }
        ?: if (selectedMetric == "bloodPressure") card?.systolic?.takeIf { it > 0 } else card?.value?.takeIf { it > 0 }
    // Falls back to the card's diastolic value only for blood pressure.
    val companionValue = activeTrendResponse
        ?.let { nativeExtractHealthMetricValue(it.selected_record, "diastolic_blood_pressure") }
        ?.takeIf { it > 0 }
        ?: if (selectedMetric == "bloodPressure") card?.diastolic?.takeIf { it > 0 } else null
    val metricLabel = if (selectedMetric == "bloodPressure") "\u6536\u7f29\u538b" else card?.label ?: "\u5f53\u524d\u503c"
    val unitLabel = if (selectedMetric == "bloodPressure") "mmHg" else card?.unit.orEmpty()
    val companionLabel = if (selectedMetric == "bloodPressure") "\u8212\u5f20\u538b" else ""
    val companionUnitLabel = if (selectedMetric == "bloodPressure") "mmHg" else ""
    // Defaults to MUTED when no card matched.
    val tone = card?.tone ?: NativeHealthTone.MUTED

    NativePageFrame {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(nativeAdaptiveSpec().verticalSpacing)
        ) {
            item {
                NativeSectionCard(
                    title = "\u5f53\u524d\u8bbe\u5907\u540c\u6b65\u7684\u6700\u65b0\u751f\u547d\u4f53\u5f81"
                ) {
                    HeroMetricPanel(
                        label = metricLabel,
                        value = currentValue?.let { "$it" } ?: "--",
                        unit = unitLabel,
                        tone = tone,
                        trend = trendSummary,
                        trendLabel = trendLabel,
                        chartTitle = nativeMetricLabel(selectedMetric),
                        chartModel = trendResponse
                    )
                }
            }

            item {
                val metricOptions = listOf(
                    "heartRate" to "\u5fc3\u7387",
                    "bloodOxygen" to "\u8840\u6c27",
                    "bloodPressure" to "\u8840\u538b",
                    "temperature" to "\u4f53\u6e29",
                    "respiratory" to "\u547c\u5438"
                )
                TrendSelectionCard(
                    metricOptions = metricOptions,
                    timeRangeOptions = NATIVE_HEALTH_RANGE_OPTIONS,
                    selectedMetric = selectedMetric,
                    selectedTimeRange = timeRange,
                    metricLabel = metricLabel,
                    currentValue = currentValue,
                    companionLabel = companionLabel,
                    companionValue = companionValue,
                    companionUnitLabel = companionUnitLabel,
                    onMetricSelected = { selectedMetric = it },
                    onTimeRangeSelected = { timeRange = it }
                )
            }

            item {
                HistogramStrip(
                    title = metricLabel,
                    distribution = distribution,
                    loadMessage = loadMessage,
                    isLoading = isLoading,
                    trendSummary = trendSummary,
                    chartModel = trendResponse,
                    metric = selectedMetric
                )
            }

            item {
                DistributionAndRecordsCard(
                    recentRecords = recentRecords,
                    unit = unitLabel,
                    metric = selectedMetric,
                    loadMessage = loadMessage,
                    chartModel = trendResponse,
                    emptyRecords = "\u6682\u65e0\u540c\u671f\u8bb0\u5f55"
                )
            }
        }
    }
}
