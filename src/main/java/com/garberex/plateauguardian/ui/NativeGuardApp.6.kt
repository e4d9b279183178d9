package com.garberex.plateauguardian.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garberex.plateauguardian.ui.screens.NativeAdaptiveSpec

// Native page frame: a gradient background, a title row with an optional back button,
// an optional subtitle, and the page body.

@Composable
private fun NativePageFrame(
    title: String,
    onBack: (() -> Unit)? = null,
    subtitle: String? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val adaptive = nativeAdaptiveSpec()
    NativePageFrameContent(adaptive, subtitle, onBack, contentPadding, content, title)
}

@Composable
private fun NativePageFrameContent(
    adaptive: NativeAdaptiveSpec,
    subtitle: String?,
    onBack: (() -> Unit)?,
    contentPadding: PaddingValues,
    content: @Composable ColumnScope.() -> Unit,
    title: String,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFEAF3FF), Color(0xFFF5F5F5)))),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = adaptive.horizontalPadding, vertical = adaptive.verticalSpacing + 4.dp)
                .widthIn(max = adaptive.pageMaxWidth)
                .align(Alignment.TopCenter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                if (onBack != null) {
                    IconButton(onClick = onBack, modifier = Modifier.padding(end = 8.dp)) {
                        // The auto-mirrored arrow flips in right-to-left layouts, so it still
                        // points toward "back".
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "back")
                    }
                }
                // Long titles wrap to at most two lines and then end with an ellipsis, which keeps
                // the header height bounded.
                Text(text = title, color = Color(0xFF252525), fontSize = adaptive.titleSize, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(start = if (onBack != null) 56.dp else 0.dp, top = 6.dp, bottom = adaptive.verticalSpacing),
                    color = Color(0xFF6E7681),
                    fontSize = adaptive.bodySize,
                    lineHeight = (adaptive.bodySize.value + 6f).sp,
                )
            }
            // contentPadding only insets the body, never the title row or subtitle.
            Column(
                modifier = Modifier.fillMaxWidth().padding(contentPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}
