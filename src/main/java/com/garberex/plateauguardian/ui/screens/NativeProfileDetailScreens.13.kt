package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Recent records card of the health details list; shows the load message while no trend points exist.
private fun LazyListScope.recentRecordsItem(
    recentRecords: List<NativeHealthTrendPoint>,
    unitLabel: String,
    selectedMetric: MutableState<String>,
    loadMessage: MutableState<String?>,
    trendResponse: MutableState<NativeHealthTrendResponse>
) {
    item {
        NativeSectionCard(
            title = "最近记录",
            subtitle = "保留最近同步的生命体征记录。"
        ) {
            if (recentRecords.isEmpty()) {
                Text(
                    text = "暂无最近记录",
                    color = Color(0xFF8F919A),
                    fontSize = 13.sp
                )
            } else {
                recentRecords.forEachIndexed { index, point ->
                    val roundedValue = point.value.roundToInt()
                    // Tone is graded on the rounded value, so the badge matches the number shown:
                    // 82.4 becomes 82, which is 稳定 for heart rate.
                    val tone = resolveNativeHealthTone(selectedMetric.value, roundedValue)
                    // A recordedAt that fails to parse falls back to the generic "记录" title
                    // instead of dropping the row.
                    NativeListRow(
                        title = parseNativeHealthEpochMillis(point.recordedAt)?.let { epoch ->
                            formatNativeHealthTime(epoch, "HH:mm")
                        } ?: "记录",
                        value = "$roundedValue $unitLabel",
                        badge = tone.label,
                        icon = Icons.Outlined.HealthAndSafety
                    )
                    // Dividers go only between rows, never after the last one.
                    if (index != recentRecords.lastIndex) {
                        NativeRowDivider()
                    }
                }
            }
            // The red load message appears only while the trend response has no points, so a stale
            // error stays hidden once data exists.
            loadMessage.value
                ?.takeIf { trendResponse.value.points.isEmpty() }
                ?.let { message ->
                    Text(
                        text = message,
                        color = Color(0xFFD94A4A),
                        fontSize = 12.sp
                    )
                }
        }
    }
}

@Composable
private fun NativeDistributionRow(item: NativeDistributionBand) {
    // Percent is mapped to a 0–1 fraction and clamped, so 45 becomes 0.45 and an out-of-range 130
    // fills the bar fully.
    val progress = (item.percent.toFloat() / 100f).coerceIn(0f, 1f)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = item.label,
                modifier = Modifier.weight(1f),
                color = Color(0xFF627388),
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "${item.count} 次  ${item.percent}%",
                color = Color(0xFF627388),
                fontSize = 11.sp
            )
        }
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color(0xFFE9F0F8))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(progress)
                    .widthIn(max = maxWidth)
                    .clip(RoundedCornerShape(999.dp))
                    .background(item.color)
            )
        }
    }
}

// Heart rate is graded by upper bounds, any other metric by lower bounds.
private fun resolveNativeHealthTone(metric: String, value: Int?): NativeHealthTone {
    // Order matters: the null check runs first, and every heart-rate branch precedes the generic
    // ones, so heart rate never reaches the lower-bound checks. For example, 100 is graded 偏高 for
    // heart rate but 稳定 for any other metric.
    return when {
        value == null -> NativeHealthTone("未同步", Color(0xFF8F919A), Color(0xFFF3F6FA))
        metric == "heart_rate" && value <= 82 -> NativeHealthTone("稳定", Color(0xFF24A646), Color(0xFFEAF7EE))
        metric == "heart_rate" && value <= 95 -> NativeHealthTone("观察", Color(0xFF2E8BFF), Color(0xFFEAF3FF))
        metric == "heart_rate" && value <= 110 -> NativeHealthTone("偏高", Color(0xFFD78A1B), Color(0xFFFFF3E2))
        metric == "heart_rate" -> NativeHealthTone("告警", Color(0xFFD84F45), Color(0xFFFFE9E6))
        value >= 95 -> NativeHealthTone("稳定", Color(0xFF24A646), Color(0xFFEAF7EE))
        value >= 93 -> NativeHealthTone("观察", Color(0xFF2E8BFF), Color(0xFFEAF3FF))
        // A non-heart-rate value of 92 stops here, and anything below 90 falls through to 告警.
        value >= 90 -> NativeHealthTone("偏低", Color(0xFFD78A1B), Color(0xFFFFF3E2))
        else -> NativeHealthTone("告警", Color(0xFFD84F45), Color(0xFFFFE9E6))
    }
}
