package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garberex.plateauguardian.ui.NativePageFrame
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

// Averages the trend points into five-minute buckets and rebuilds the summary from them.
private fun aggregateHealthTrendResponse(
    response: NativeHealthTrendResponse,
): NativeHealthTrendResponse {
    val bucketSizeMillis = 5 * 60_000L
    // Insertion order is kept, and points are sorted first, so buckets come out in time order and
    // points.last() is the newest bucket.
    val grouped = linkedMapOf<Long, MutableList<Double>>()
    response.points
        .sortedBy { parseNativeHealthEpochMillis(it.recordedAt) ?: Long.MAX_VALUE }
        .forEach { point ->
            val epochMillis = parseNativeHealthEpochMillis(point.recordedAt) ?: return@forEach
            // Floors to the bucket start, e.g. 1_000_000 ms with 300_000 ms buckets gives 900_000.
            val bucketStart = (epochMillis / bucketSizeMillis) * bucketSizeMillis
            grouped.getOrPut(bucketStart) { mutableListOf() }.add(point.value)
        }

    val points = grouped.entries.map { (bucketStart, values) ->
        NativeHealthTrendPoint(
            recordedAt = Instant.ofEpochMilli(bucketStart).toString(),
            value = values.average(),
        )
    }
    val roundedValues = points.map { it.value.roundToInt() }
    // Null when no point had a parseable time; size then becomes 0.
    val summary = if (roundedValues.isEmpty()) {
        null
    } else {
        NativeHealthTrendSummary(
            latest = points.last().value,
            average = points.map { it.value }.average(),
            min = points.minOf { it.value },
            max = points.maxOf { it.value },
        )
    }

    return response.copy(size = points.size, points = points, summary = summary)
}

private fun summarizeNativeHealthTrend(points: List<NativeHealthTrendPoint>): NativeTrendSnapshot? {
    if (points.isEmpty()) {
        return null
    }
    // Values are rounded before min and max; the average is truncated, and change is last minus
    // first in the given list order.
    val values = points.map { it.value.roundToInt() }
    return NativeTrendSnapshot(
        min = values.minOrNull() ?: return null,
        max = values.maxOrNull() ?: return null,
        avg = values.average().toInt(),
        change = (values.lastOrNull() ?: 0) - (values.firstOrNull() ?: 0),
    )
}

private fun buildNativeDistribution(metric: String, values: List<Int>): List<NativeDistributionBand> {
    if (values.isEmpty()) {
        return emptyList()
    }
    // Any metric other than "heart_rate" gets the second band set.
    val ranges = if (metric == "heart_rate") {
        listOf(
            Triple("68-74", 68..74, Color(0xFF2E8BFF)),
            Triple("75-82", 75..82, Color(0xFF24A646)),
            Triple("83-96", 83..96, Color(0xFFD78A1B)),
            Triple("97-120", 97..120, Color(0xFFD84F45)),
        )
    } else {
        listOf(
            Triple("88-90", 88..90, Color(0xFFD84F45)),
            Triple("91-92", 91..92, Color(0xFFD78A1B)),
            Triple("93-94", 93..94, Color(0xFF2E8BFF)),
            Triple("95-98", 95..98, Color(0xFF24A646)),
        )
    }
    // Values outside every band count in none, and percents truncate, so the bands need not total
    // 100: 1 of 3 gives 33.
    return ranges.map { (label, range, color) ->
        val count = values.count { it in range }
        NativeDistributionBand(
            label = label,
            count = count,
            percent = ((count.toDouble() / values.size.toDouble()) * 100).toInt().coerceIn(0, 100),
            color = Color(color.value),
        )
    }
}

/**
 * Heart rate 70 gives 10 * 2 = 20, and 62 gives 4 * 2 = 8, raised to 18; otherwise 95 gives 11 * 7
 * = 77.
 */
private fun nativeHealthBarHeight(metric: String, value: Int): Int {
    return if (metric == "heart_rate") {
        ((value - 60).coerceAtLeast(4) * 2).coerceIn(18, 120)
    } else {
        ((value - 84).coerceAtLeast(3) * 7).coerceIn(18, 120)
    }
}

private fun parseNativeHealthEpochMillis(raw: String?): Long? {
    if (raw.isNullOrBlank()) {
        return null
    }
    // Tries Instant first, then OffsetDateTime; if both fail the result is null.
    return runCatching { Instant.parse(raw).toEpochMilli() }
        .getOrElse { runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull() }
}

private fun formatNativeHealthTime(epochMillis: Long, pattern: String): String {
    // Uses the device time zone, so the same instant can show different text.
    return DateTimeFormatter.ofPattern(pattern)
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(epochMillis))
}

@Composable
private fun NativeSelectableChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(
                if (selected) {
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF0D89FF),
                            Color(0xFF6AAEFF),
                        ),
                    )
                } else {
                    // The two stops are the same colour, which gives a flat fill that is still a
                    // Brush like the selected branch.
                    Brush.linearGradient(
                        listOf(
                            Color(0xFFF3F6FA),
                            Color(0xFFF3F6FA),
                        ),
                    )
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        color = if (selected) Color.White else Color(0xFF8F919A),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun NativeSleepInsightsScreen(onBack: () -> Unit) {
    NativeSimplePage(
        title = "睡眠洞察",
        subtitle = "对应睡眠分析页。",
        onBack = onBack,
        eyebrow = "昨夜睡眠",
        body = "总时长 6h 35m\n深睡 1h 42m\n中断 3 次\n夜间血氧最低 89%",
        footnote = "当前页保留睡眠摘要与关键指标展示。",
    )
}

@Composable
fun NativeEmergencyContactScreen(onBack: () -> Unit) {
    NativePageFrame(title = "紧急联系人", subtitle = "对应联系人管理页，保留列表与同步状态。", onBack = onBack) {
    }
}
