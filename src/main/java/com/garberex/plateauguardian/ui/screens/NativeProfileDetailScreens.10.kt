package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Section card of the health details screen: current value with unit and tone badge,
// followed by the update time, average and trend tiles.
@Composable
private inline fun NativeHealthMetricSectionCard(
    selectedMetric: String,
    tone: NativeHealthTone,
    label: String,
    value: Int?,
    unit: String,
    summary: NativeTrendSnapshot?,
    trendLabel: String,
    trend: NativeHealthTrendResponse
) {
    NativeSectionCard {
        // Any metric other than "heart_rate" gets the blood-oxygen colours and average label, so a
        // new metric key falls into that branch unless handled here.
        val isHeartRate = selectedMetric == "heart_rate"
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(
                    Brush.linearGradient(
                        if (isHeartRate) listOf(Color(0xFFFFF0EC), Color.White)
                        else listOf(Color(0xFFEAF4FF), Color.White)
                    )
                )
                .padding(16.dp),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(label, color = Color(0xFF243649), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A null value shows "--" rather than 0, so a missing reading is not shown as
                    // a real zero.
                    Text(
                        value?.toString() ?: "--",
                        color = Color(if (isHeartRate) 0xFFEF5642 else 0xFF24A646),
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The row aligns children to the bottom, and this padding lifts the small unit
                    // text off the bottom edge of the large number.
                    Text(unit, modifier = Modifier.padding(bottom = 4.dp), color = Color(0xFF8F919A), fontSize = 14.sp)
                }
            }
            // A 999.dp radius exceeds half the badge height, so the corners clamp into a pill
            // shape.
            Text(
                tone.label,
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(tone.background).padding(horizontal = 10.dp, vertical = 6.dp),
                color = tone.color,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Shows the same placeholder both when there are no points and when the last point's
        // recordedAt fails to parse.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Time of the latest trend point, or a "pending sync" placeholder
            val updatedAt = trend.points.lastOrNull()?.let { point ->
                parseNativeHealthEpochMillis(point.recordedAt)?.let { ms -> formatNativeHealthTime(ms, "HH:mm") } ?: "待同步"
            } ?: "待同步"
            // Equal weights split the row into three equal tiles.
            NativeMetricTile("更新时间", updatedAt, Modifier.weight(1f))
            NativeMetricTile(
                if (isHeartRate) "平均心率" else "平均血氧",
                summary?.average?.toString() ?: "--",
                Modifier.weight(1f)
            )
            NativeMetricTile("趋势变化", trendLabel, Modifier.weight(1f))
        }
    }
}
