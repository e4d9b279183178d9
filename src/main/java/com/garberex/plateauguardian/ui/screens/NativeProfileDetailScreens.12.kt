package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Section card content of the native health details screen: loading state, empty state,
// or the trend range tiles, bar chart, time labels and the distribution list.
@Composable
private fun ColumnScope.nativeHealthDetailsSectionContent(
    distribution: List<NativeDistributionBand>,
    isLoading: MutableState<Boolean>,
    trendResponse: MutableState<NativeHealthTrendResponse>,
    loadMessage: MutableState<String?>,
    trendSummary: NativeTrendSnapshot?,
    selectedMetric: MutableState<String>
) {
    // Branch order matters: loading hides everything, even stale points. An empty point list is
    // checked before any chart is built.
    when {
        isLoading.value -> {
            Text(
                text = "正在同步趋势数据…",
                fontSize = 13.sp,
                color = Color(0xFF8F919A),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFF7FAFD))
                    .padding(horizontal = 16.dp, vertical = 18.dp)
            )
        }

        // The load message is shown only here, when there are no points. Without one, a default
        // empty text is used.
        trendResponse.value.points.isEmpty() -> {
            Text(
                text = loadMessage.value ?: "暂无可展示趋势",
                fontSize = 13.sp,
                color = Color(0xFF8F919A),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFF7FAFD))
                    .padding(horizontal = 16.dp, vertical = 18.dp)
            )
        }

        else -> {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A missing summary shows "--" on both tiles rather than hiding them.
                NativeMetricTile("区间下沿", trendSummary?.min?.toString() ?: "--", Modifier.weight(1f))
                NativeMetricTile("区间上沿", trendSummary?.max?.toString() ?: "--", Modifier.weight(1f))
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(144.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFF7FAFD))
                    .padding(horizontal = 10.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Only the last 12 points are drawn. Each bar takes an equal weight, so fewer
                // points give wider bars. The value is rounded before the height is derived from
                // the selected metric.
                trendResponse.value.points.takeLast(12).forEach { point ->
                    val barHeight = nativeHealthBarHeight(selectedMetric.value, point.value.roundToInt())
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(barHeight.dp)
                            .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                            .background(
                                Brush.verticalGradient(
                                    colors = if (selectedMetric.value == "heart_rate") {
                                        listOf(Color(0xFFFF9B86), Color(0xFFEF5642))
                                    } else {
                                        listOf(Color(0xFF6AAEFF), Color(0xFF0D89FF))
                                    }
                                )
                            )
                    )
                }
            }

            // Labels come from the last 3 points only, not from the 12 bars. Timestamps that fail
            // to parse are dropped, so fewer than 3 labels can appear.
            val axisLabels = trendResponse.value.points
                .takeLast(3)
                .mapNotNull { point ->
                    parseNativeHealthEpochMillis(point.recordedAt)?.let { formatNativeHealthTime(it, "HH:mm") }
                }

            // SpaceBetween pins the first and last labels to the edges. A single label sits at the
            // start.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                axisLabels.forEach {
                    Text(text = it, fontSize = 10.sp, color = Color(0xFF8F919A))
                }
            }

            // The distribution list is omitted entirely when there are no bands.
            if (distribution.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    distribution.forEach { item ->
                        NativeDistributionRow(item = item)
                    }
                }
            }
        }
    }
}
