/*
 * Defines the palette and the stateless composables the native pages are built from. Each draws
 * only what its parameters give it, keeps no remembered state and reports taps through callbacks.
 * Cards, tiles and the hero take their corner, padding and text sizes from nativeAdaptiveSpec(),
 * while rows, chips and buttons use fixed dp and sp values. Optional parts follow one rule: a null
 * parameter leaves that element out, and a non-null onClick makes a card or row clickable.
 * NativeSimplePage and ProfileGroupRows combine the card and row pieces into lists with dividers
 * between the rows.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garberex.plateauguardian.ui.NativePageFrame
import com.garberex.plateauguardian.ui.navigation.GuardDestination

// The shared building blocks of the native pages: cards, rows, switches, buttons and tiles.

val NativeRed = Color(0xFFD94A4A)
/**
 * NativeText is the primary text colour; NativeTextSubtle is the grey used for subtitles, values
 * and chevrons.
 */
val NativeText = Color(0xFF252525)
val NativeTextSubtle = Color(0xFF6E7681)
/**
 * Private, so code outside this file cannot use the accent directly. Here it tints eyebrows,
 * icons, tags, badges and the user's bubbles.
 */
private val NativeAccent = Color(0xFF2E8BFF)

/**
 * Danger is the same colour as NativeRed, offered under a grouped name.
 */
object NativeColors {
    val Danger = NativeRed
}

data class AgreementItem(val title: String, val content: String)

// A white rounded card with an optional eyebrow, title, subtitle and body text above its content.
@Composable
fun NativeSectionCard(
    title: String? = null,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    eyebrow: String? = null,
    body: String? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // The card's corner radius, padding and body text size all come from the adaptive spec, so
    // every card follows it together.
    val adaptive = nativeAdaptiveSpec()
    // The caller's modifier comes first, then full width. Clip comes before background so the
    // white fills only the rounded shape, and clickable comes before padding so the padded area is
    // part of the tap target.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(adaptive.cardCorner))
            .background(Color.White)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(adaptive.cardPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each header text is drawn only when its argument is non-null. An empty string still
        // takes a line and its 8 dp gap.
        if (eyebrow != null) {
            Text(text = eyebrow, color = NativeAccent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        if (title != null) {
            Text(text = title, color = NativeText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        if (subtitle != null) {
            Text(text = subtitle, color = NativeTextSubtle, fontSize = 13.sp, lineHeight = 19.sp)
        }
        if (body != null) {
            Text(
                text = body,
                color = NativeTextSubtle,
                fontSize = adaptive.bodySize,
                lineHeight = (adaptive.bodySize.value + 6f).sp,
            )
        }
        // The caller's content follows the header texts in the same column, so it shares the 8 dp
        // spacing.
        content()
    }
}

// One row of a list: optional icon or leading text, title and subtitle, a trailing value and a
// chevron when the row is clickable.
@Composable
fun NativeListRow(
    title: String,
    subtitle: String? = null,
    value: String? = null,
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
    iconTint: Color = NativeAccent,
    leading: String? = null,
) {
    // Rows never clip or fill a background. The 10 dp vertical padding comes after clickable, so
    // that padding can be tapped too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // An icon and leading text can both appear, with the icon first. The leading text uses
        // iconTint as its colour.
        if (icon != null) {
            Icon(imageVector = icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(22.dp))
        }
        if (leading != null) {
            Text(text = leading, color = iconTint, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // weight(1f) gives the title column all the remaining width. This pushes the value and
        // chevron to the end, and long titles wrap instead.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = title, color = NativeText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (subtitle != null) {
                Text(text = subtitle, color = NativeTextSubtle, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
        if (value != null) {
            Text(text = value, color = NativeTextSubtle, fontSize = 13.sp)
        }
        // The chevron appears exactly when onClick is set, so a row looks tappable only when it
        // is.
        if (onClick != null) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = NativeTextSubtle,
            )
        }
    }
}

@Composable
fun NativeRowDivider() {
    // A fixed light grey line. The lists in this file place it only between rows, never before the
    // first one.
    HorizontalDivider(color = Color(0xFFEDEFF2))
}

// A title and subtitle with a switch; iconToneSelected tints the icon with the accent colour.
@Composable
fun NativeToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    iconToneSelected: Boolean = false,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon takes the accent tint only when iconToneSelected is true; checked does not
        // change it.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (iconToneSelected) NativeAccent else NativeTextSubtle,
                modifier = Modifier.size(22.dp),
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = title, color = NativeText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(text = subtitle, color = NativeTextSubtle, fontSize = 13.sp, lineHeight = 18.sp)
        }
        // checked is controlled by the caller. The switch reports the new value through
        // onCheckedChange and shows it only after the caller passes it back. With enabled false,
        // the switch is greyed and ignores taps.
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/**
 * Both wrappers pass the same four arguments. Each draws a toggle with no icon that is always
 * enabled.
 */
@Composable
fun NativeMasterSwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    NativeToggleRow(title = title, subtitle = subtitle, checked = checked, onCheckedChange = onCheckedChange)
}

@Composable
fun SettingSwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    NativeToggleRow(title = title, subtitle = subtitle, checked = checked, onCheckedChange = onCheckedChange)
}

// A page with one card and its action rows. With an empty title it draws only the card, for use
// inside a page frame that already has its own header.
@Composable
fun NativeSimplePage(
    title: String,
    subtitle: String,
    onBack: (() -> Unit)? = null,
    cardTitle: String,
    cardBody: String,
    primaryActions: List<NativeListAction> = emptyList(),
    note: String? = null,
) {
    // Built once as a lambda, so both layouts below draw the same card and note.
    val body: @Composable ColumnScope.() -> Unit = {
        NativeSectionCard(title = cardTitle, body = cardBody) {
            // A divider goes before every action except the first, so three actions give two
            // dividers.
            primaryActions.forEachIndexed { index, action ->
                if (index > 0) {
                    NativeRowDivider()
                }
                NativeListRow(
                    title = action.title,
                    subtitle = action.description,
                    value = action.trailing,
                    onClick = action.onClick,
                )
            }
        }
        if (note != null) {
            // The note sits 12 dp below the card, outside it, and is skipped when null.
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = note, color = NativeTextSubtle, fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
    // An empty title takes this branch, which also drops subtitle and onBack. A title made only of
    // spaces is not empty and still gets the frame.
    if (title.isEmpty()) {
        Column(modifier = Modifier.fillMaxWidth(), content = body)
    } else {
        NativePageFrame(title = title, subtitle = subtitle, onBack = onBack, content = body)
    }
}

/**
 * Uses the card with no header arguments and puts the label, value and detail in its content slot.
 */
@Composable
fun NativeMetricCard(label: String, value: String, detail: String) {
    NativeSectionCard {
        Text(text = label, color = NativeTextSubtle, fontSize = 13.sp)
        Text(text = value, color = NativeText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(text = detail, color = NativeTextSubtle, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

// A small tile with a title over a large value; gradientColors give it a gradient background.
@Composable
fun NativeMetricTile(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    gradientColors: List<Color>? = null,
) {
    val adaptive = nativeAdaptiveSpec()
    // With fewer than two colours, the tile falls back to a flat light grey given as two equal
    // stops, so the brush always gets two colours.
    val background = if (gradientColors != null && gradientColors.size >= 2) {
        Brush.linearGradient(gradientColors)
    } else {
        Brush.linearGradient(listOf(Color(0xFFF7F8FA), Color(0xFFF7F8FA)))
    }
    // Unlike the card, the tile is not clickable and uses a fixed 14 dp padding. Its width comes
    // only from the caller's modifier.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(adaptive.cardCorner))
            .background(background)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text = title, color = NativeTextSubtle, fontSize = 12.sp)
        Text(text = value, color = NativeText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A white clickable tile with a pill badge above the title and subtitle. The whole tile, padding
 * included, is the tap target.
 */
@Composable
fun NativeActionTile(
    title: String,
    subtitle: String,
    badge: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val adaptive = nativeAdaptiveSpec()
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(adaptive.cardCorner))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(adaptive.cardPadding),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The order is clip, then a 12% accent background, then padding, so the badge shows as a
        // tinted pill around its text.
        Text(
            text = badge,
            color = NativeAccent,
            fontSize = 11.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(NativeAccent.copy(alpha = 0.12f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
        )
        Text(text = title, color = NativeText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(text = subtitle, color = NativeTextSubtle, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

@Composable
fun NativeActionChip(label: String, icon: ImageVector, accent: List<Color>, onClick: () -> Unit) {
    // A single colour is doubled into a flat fill, and an empty list becomes the accent colour
    // twice. Two or more colours are used as given.
    val colors = if (accent.size >= 2) accent else listOf(accent.firstOrNull() ?: NativeAccent, accent.firstOrNull() ?: NativeAccent)
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(colors))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(imageVector = icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
        Text(text = label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

// The user's messages sit on the right in the accent colour, the assistant's on the left.
@Composable
fun NativeChatBubble(role: String, content: String) {
    // Only the exact role "user" goes to the right. Any other role, including a different casing,
    // is shown as the assistant's.
    val isUser = role == "user"
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart) {
        // Bubbles are at most 300 dp wide, so long text wraps inside the bubble.
        Text(
            text = content,
            color = if (isUser) Color.White else NativeText,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (isUser) NativeAccent else Color(0xFFF7F8FA))
                .padding(12.dp),
        )
    }
}

@Composable
fun NativeHeroSection(
    title: String,
    subtitle: String,
    detail: String? = null,
    eyebrow: String? = null,
    accentColors: List<Color>,
) {
    val adaptive = nativeAdaptiveSpec()
    // With fewer than two colours, the caller's colour is dropped and a pale blue to accent
    // gradient is used instead.
    val colors = if (accentColors.size >= 2) accentColors else listOf(Color(0xFFEAF3FF), NativeAccent)
    // The padding is the card padding plus 4 dp, and the corner uses the separate hero radius. The
    // title and subtitle sizes also come from the adaptive spec.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(adaptive.heroCorner))
            .background(Brush.linearGradient(colors))
            .padding(adaptive.cardPadding + 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (eyebrow != null) {
            Text(text = eyebrow, color = NativeText.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        Text(text = title, color = NativeText, fontSize = adaptive.titleSize, fontWeight = FontWeight.Bold)
        Text(text = subtitle, color = NativeText.copy(alpha = 0.8f), fontSize = adaptive.bodySize)
        if (detail != null) {
            Text(text = detail, color = NativeText.copy(alpha = 0.7f), fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
}

// A tinted message strip; onDismiss adds a close button.
@Composable
fun NativeMessageCard(message: String, accent: Color = NativeRed, onDismiss: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(accent.copy(alpha = 0.12f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) leaves room for the close button, so long messages wrap instead of pushing it
        // off the row.
        Text(text = message, color = accent, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.weight(1f))
        if (onDismiss != null) {
            // The close icon has a content description, unlike the decorative icons elsewhere in
            // this file.
            IconButton(onClick = onDismiss) {
                Icon(imageVector = Icons.Filled.Close, contentDescription = "关闭", tint = accent)
            }
        }
    }
}

/**
 * enabled is passed straight to Button. A disabled button ignores taps, which the splash button
 * depends on.
 */
@Composable
fun NativePrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(14.dp)) {
        Text(text = text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * There is no enabled parameter, so a secondary button can always be tapped.
 */
@Composable
fun NativeSecondaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(14.dp)) {
        Text(text = text)
    }
}

/**
 * FlowRow wraps tags onto new lines, 8 dp apart in both directions, and needs the experimental
 * layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NativeTagFlow(tags: List<String>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each tag is a plain text pill. Tags are not clickable, and duplicate tags are drawn
        // twice.
        tags.forEach { tag ->
            Text(
                text = tag,
                color = NativeAccent,
                fontSize = 12.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(NativeAccent.copy(alpha = 0.1f))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            )
        }
    }
}

// One profile group as a card of rows; an item has no label, so each row is titled by its
// destination.
@Composable
internal fun ProfileGroupRows(group: ProfileGroup, onNavigate: (GuardDestination) -> Unit) {
    // The card uses the group's title, and its rows follow the group's item order.
    NativeSectionCard(title = group.title) {
        group.items.forEachIndexed { index, item ->
            if (index > 0) {
                NativeRowDivider()
            }
            // Tapping a row passes that item's destination to onNavigate.
            NativeListRow(
                title = item.destination.title,
                subtitle = item.description,
                icon = item.icon,
                onClick = { onNavigate(item.destination) },
            )
        }
    }
}
