package com.garberex.plateauguardian.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garberex.plateauguardian.ui.screens.NativeWidthClass
import com.garberex.plateauguardian.ui.screens.nativeAdaptiveSpec

@Composable
fun NativeCard(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    val adaptive = nativeAdaptiveSpec()
    // Clip comes before background so the white fill follows the rounded corners, and padding
    // comes last so it insets the content inside the card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(adaptive.cardCorner))
            .background(Color.White)
            .padding(adaptive.cardPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = title,
            color = Color(0xFF252525),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Line height follows the adaptive body size plus 6sp, so a 15sp body gets 21sp lines.
        Text(
            text = body,
            color = Color(0xFF6E7681),
            fontSize = adaptive.bodySize,
            lineHeight = (adaptive.bodySize.value + 6f).sp,
        )
    }
}

@Composable
fun NativeStatusPill(label: String, value: String, accent: Color) {
    val adaptive = nativeAdaptiveSpec()
    // Horizontal padding is 12dp on Compact widths and 14dp otherwise, with the accent tinted to
    // 12% alpha behind it.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(22.dp))
            .background(accent.copy(alpha = 0.12f))
            .padding(horizontal = if (adaptive.widthClass == NativeWidthClass.Compact) 12.dp else 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An 8dp corner radius on an 8dp box is more than half its side, so the dot draws as a
        // circle.
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(accent),
        )
        Text(
            text = "$label $value",
            color = Color(0xFF252525),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
