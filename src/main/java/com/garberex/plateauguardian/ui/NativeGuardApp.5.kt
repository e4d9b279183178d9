package com.garberex.plateauguardian.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry

import com.garberex.plateauguardian.ui.navigation.GuardDestination
import com.garberex.plateauguardian.ui.screens.GuardSessionStore
import com.garberex.plateauguardian.ui.screens.LocalNativeAdaptiveSpec
import com.garberex.plateauguardian.ui.screens.NativeAttractionDetailsScreen
import com.garberex.plateauguardian.ui.screens.NativeEmergencyContactScreen
import com.garberex.plateauguardian.ui.screens.NativeHomeDisconnectedScreen
import com.garberex.plateauguardian.ui.screens.NativeHomeLockScreen
import com.garberex.plateauguardian.ui.screens.NativeHomeLockScreenOffScreen
import com.garberex.plateauguardian.ui.screens.NativeNotificationsScreen
import com.garberex.plateauguardian.ui.screens.NativePrivacySettingsScreen
import com.garberex.plateauguardian.ui.screens.rememberNativeAdaptiveSpec

/**
 * Each helper forwards one fixed destination to the supplied navigateBackOr callback, so a
 * screen's exit target is set where the route calls it.
 */
private fun navigateToHealthDetails(navigateBackOr: (GuardDestination) -> Unit) {
    navigateBackOr(GuardDestination.HealthDetails)
}

private fun navigateToDashboard(navigateBackOr: (GuardDestination) -> Unit) {
    navigateBackOr(GuardDestination.Dashboard)
}

private fun navigateToPrivacyCenter(navigateBackOr: (GuardDestination) -> Unit) {
    navigateBackOr(GuardDestination.PrivacyCenter)
}

private fun navigateToHomeLock(navigateBackOr: (GuardDestination) -> Unit) {
    navigateBackOr(GuardDestination.HomeLock)
}

@Composable
private fun AnimatedContentScope.emergencyContactRoute(
    navigateBackOr: (GuardDestination) -> Unit,
    entry: NavBackStackEntry,
) {
    // Emergency contact, attraction details, home lock and disconnected screens all exit to
    // Dashboard.
    NativeEmergencyContactScreen {
        navigateToDashboard(navigateBackOr)
    }
}

@Composable
private fun AnimatedContentScope.notificationsRoute(
    sessionStore: GuardSessionStore,
    navigateBackOr: (GuardDestination) -> Unit,
    entry: NavBackStackEntry,
) {
    // Notifications and privacy settings both exit to PrivacyCenter; changing one exit target does
    // not change the other.
    NativeNotificationsScreen(sessionStore) { navigateToPrivacyCenter(navigateBackOr) }
}

@Composable
private fun AnimatedContentScope.privacySettingsRoute(
    sessionStore: GuardSessionStore,
    navigateBackOr: (GuardDestination) -> Unit,
    entry: NavBackStackEntry,
) {
    NativePrivacySettingsScreen(sessionStore) { navigateToPrivacyCenter(navigateBackOr) }
}

@Composable
private fun AnimatedContentScope.attractionDetailsRoute(
    navigateBackOr: (GuardDestination) -> Unit,
    entry: NavBackStackEntry,
) {
    NativeAttractionDetailsScreen { navigateToDashboard(navigateBackOr) }
}

@Composable
private fun AnimatedContentScope.homeLockRoute(
    navigateBackOr: (GuardDestination) -> Unit,
    entry: NavBackStackEntry,
) {
    NativeHomeLockScreen { navigateToDashboard(navigateBackOr) }
}

@Composable
private fun AnimatedContentScope.homeLockOffRoute(
    navigateBackOr: (GuardDestination) -> Unit,
    entry: NavBackStackEntry,
) {
    // Leaving the screen-off view goes back to HomeLock rather than Dashboard, unlike the other
    // home-lock route.
    NativeHomeLockScreenOffScreen { navigateToHomeLock(navigateBackOr) }
}

@Composable
private fun AnimatedContentScope.homeDisconnectedRoute(
    navigateBackOr: (GuardDestination) -> Unit,
    entry: NavBackStackEntry,
) {
    NativeHomeDisconnectedScreen { navigateToDashboard(navigateBackOr) }
}

// Wraps a page in a provider of the current adaptive spec.
@Composable
fun NativePageFrame(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Read once per composition here so the provider and the content share one value.
    val adaptive = rememberNativeAdaptiveSpec()
    // The same spec instance is passed to the frame and provided to the tree, so nested
    // composables reading LocalNativeAdaptiveSpec lay out against the values the frame uses.
    CompositionLocalProvider(LocalNativeAdaptiveSpec provides adaptive) {
        nativePageFrameContent(
            adaptive = adaptive,
            title = title,
            subtitle = subtitle,
            onBack = onBack,
            contentPadding = contentPadding,
            content = content,
        )
    }
}
