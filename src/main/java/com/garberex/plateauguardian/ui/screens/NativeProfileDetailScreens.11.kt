package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Metric and time range switch, followed by the current value and its companion value.
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.healthMetricSwitchItem(
    selectedMetric: MutableState<String>,
    timeRange: MutableState<String>,
    metricLabel: String,
    currentValue: Int?,
    companionLabel: String,
    companionValue: Int?,
    companionUnitLabel: String,
) {
    item {
        NativeSectionCard(title = "指标切换", subtitle = "与 web 一致，可切换血氧 / 心率和时间范围。") {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // These keys are what selectedMetric holds and what the tint check compares
                // against, so renaming one here needs the same change there.
                listOf("spo2" to "血氧", "heart_rate" to "心率").forEach { (metricValue, metricTitle) ->
                    NativeSelectableChip(
                        label = metricTitle,
                        selected = selectedMetric.value == metricValue,
                        onClick = { selectedMetric.value = metricValue },
                    )
                }
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                listOf("day" to "24小时", "week" to "本周", "month" to "本月").forEach { (value, label) ->
                    NativeSelectableChip(
                        label = label,
                        selected = timeRange.value == value,
                        onClick = { timeRange.value = value },
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row evenly between the two tiles regardless of text
                // length.
                NativeMetricTile(
                    label = metricLabel,
                    value = currentValue?.toString() ?: "--",
                    modifier = Modifier.weight(1f),
                    accentColors = if (selectedMetric.value == "heart_rate") {
                        listOf(Color(0xFFFFF0EC), Color(0xFFFFFAF8))
                    } else {
                        listOf(Color(0xFFEAF4FF), Color(0xFFF7FAFF))
                    },
                )
                NativeMetricTile(
                    label = companionLabel,
                    value = companionValue?.let { "$it $companionUnitLabel" } ?: "--",
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

// Trend section of the selected metric.
private fun LazyListScope.healthTrendItem(
    metricLabel: String,
    distribution: List<String>,
    isLoading: MutableState<Boolean>,
    trendResponse: MutableState<*>,
    loadMessage: MutableState<String?>,
    trendSummary: NativeTrendSnapshot,
    selectedMetric: MutableState<String>,
) {
    item {
        NativeSectionCard(
            title = "${metricLabel}趋势",
            subtitle = "横轴按 5 分钟聚合，自动合并同一时间片内的重复采样点。",
        ) {
            when {
                // The spinner shows only on a first load with no earlier response, so a refresh
                // keeps the previous trend visible instead of blanking it. This branch is checked
                // before the message, so a first load hides any stale message.
                isLoading.value && trendResponse.value == null -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(strokeWidth = 1.8.dp, modifier = Modifier.size(18.dp))
                        Text(
                            text = "趋势加载中",
                            modifier = Modifier.padding(start = 8.dp),
                            color = Color(0xFF52616F),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // A load message outranks the summary, even when an older response is still held.
                // `orEmpty` only satisfies the nullable type, since the branch already excludes
                // null.
                loadMessage.value != null -> {
                    Text(
                        text = loadMessage.value.orEmpty(),
                        color = Color(0xFF52616F),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                else -> {
                    Text(
                        text = trendSummary.message,
                        color = if (trendSummary.valueCount == 0) Color(0xFF52616F) else Color(0xFF20303C),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The current and average tiles and the distribution range appear only when at
                    // least one value exists; otherwise the muted message stands alone.
                    if (trendSummary.valueCount > 0) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            NativeMetricTile(
                                label = "当前",
                                value = animatedNativeMetricText(
                                    rawValue = trendSummary.latestValueText,
                                    selectedMetric = selectedMetric.value,
                                ),
                                modifier = Modifier.weight(1f),
                            )
                            NativeMetricTile(
                                label = "平均",
                                value = animatedNativeMetricText(
                                    rawValue = trendSummary.averageValueText,
                                    selectedMetric = selectedMetric.value,
                                ),
                                modifier = Modifier.weight(1f),
                            )
                        }
                        Text(
                            text = buildString {
                                // Shows the span of the distribution as first and last entries.
                                // For example, ["08:00", "12:00", "16:00"] gives "08:00 - 16:00",
                                // a single entry gives just that entry, and an empty list gives
                                // "--".
                                append(distribution.firstOrNull() ?: "--")
                                if (distribution.size > 1) {
                                    append(" - ")
                                    append(distribution.lastOrNull().orEmpty())
                                }
                            },
                            color = Color(0xFF52616F),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
