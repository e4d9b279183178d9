/*
 * Renders a page with the caller's title, a fixed subtitle and one section card of static notice
 * text. It holds no state and takes no callbacks.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garberex.plateauguardian.ui.NativePageFrame

@Composable
fun GuardPlaceholderScreen(title: String) {
    NativePageFrame(
        title = title,
        subtitle = "这个页面已保留路由入口，当前只展示已接通的正式能力。"
    ) {
        // The card's content slot receives only a bold heading, an 8dp gap and a grey note, so the
        // screen never changes with data.
        NativeSectionCard {
            Text("页面正在适配中", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(8.dp))
            Text("不会跳转到浏览器，页面内容会按 Android 原生页面逐步接通。", color = Color(0xFF667085))
        }
    }
}
