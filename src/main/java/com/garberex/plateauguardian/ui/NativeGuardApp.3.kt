package com.garberex.plateauguardian.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garberex.plateauguardian.ui.navigation.GuardDestination
import com.garberex.plateauguardian.ui.screens.NativeEmergencyScreen
import com.garberex.plateauguardian.ui.screens.NativeMyFamilyScreen
import com.garberex.plateauguardian.ui.screens.NativeMyIdentityScreen
import com.garberex.plateauguardian.ui.screens.NativePersonalInfoScreen
import com.garberex.plateauguardian.ui.screens.NativeProfileEditScreen
import com.garberex.plateauguardian.ui.screens.NativeReportScreen
import com.garberex.plateauguardian.ui.screens.NativeSafetyAdviceScreen
import com.garberex.plateauguardian.ui.screens.NativeSupportListScreen

/**
 * Every wrapper takes an AnimatedContentScope and a NavBackStackEntry, matching the content
 * parameters of a Navigation Compose destination. Only the screens that navigate forward also take
 * navController.
 */
@Composable
internal fun emergencyContent(
    navController: NavHostController,
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
): Unit {
    // Keyed on navController so the same lambda instance is kept across recompositions and passed
    // to the screen as a stable parameter. It is rebuilt only when a different controller arrives.
    // navigate receives the destination's route string, not the GuardDestination object.
    val onNavigate = remember(navController) { { route: GuardDestination -> navController.navigate(route.route) } }
    // The lambda is rebuilt only when navigateBackOr changes. Dashboard is the destination these
    // top-level screens hand to navigateBackOr.
    val onBack = remember(navigateBackOr) { { navigateBackOr(GuardDestination.Dashboard) } }
    NativeEmergencyScreen(onNavigate = onNavigate, onBack = onBack)
}

@Composable
internal fun reportContent(
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
): Unit {
    val onBack = remember(navigateBackOr) { { navigateBackOr(GuardDestination.Dashboard) } }
    NativeReportScreen(onBack = onBack)
}

@Composable
internal fun safetyAdviceContent(
    navController: NavHostController,
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
): Unit {
    val onNavigate = remember(navController) { { route: GuardDestination -> navController.navigate(route.route) } }
    val onBack = remember(navigateBackOr) { { navigateBackOr(GuardDestination.Dashboard) } }
    NativeSafetyAdviceScreen(onNavigate = onNavigate, onBack = onBack)
}

@Composable
internal fun supportListContent(
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
): Unit {
    val onBack = remember(navigateBackOr) { { navigateBackOr(GuardDestination.Dashboard) } }
    NativeSupportListScreen(onBack = onBack)
}

@Composable
internal fun profileEditContent(
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
): Unit {
    // Profile edit hands Profile to navigateBackOr rather than Dashboard.
    val onBack = remember(navigateBackOr) { { navigateBackOr(GuardDestination.Profile) } }
    NativeProfileEditScreen(onBack = onBack)
}

@Composable
internal fun personalInfoContent(
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
): Unit {
    // The personal info, identity and family screens all hand ProfileEdit to navigateBackOr.
    val onBack = remember(navigateBackOr) { { navigateBackOr(GuardDestination.ProfileEdit) } }
    NativePersonalInfoScreen(onBack = onBack)
}

@Composable
internal fun myIdentityContent(
    navController: NavHostController,
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
): Unit {
    val onNavigate = remember(navController) { { route: GuardDestination -> navController.navigate(route.route) } }
    val onBack = remember(navigateBackOr) { { navigateBackOr(GuardDestination.ProfileEdit) } }
    NativeMyIdentityScreen(onNavigate = onNavigate, onBack = onBack)
}

@Composable
internal fun myFamilyContent(
    navController: NavHostController,
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
): Unit {
    val onNavigate = remember(navController) { { route: GuardDestination -> navController.navigate(route.route) } }
    val onBack = remember(navigateBackOr) { { navigateBackOr(GuardDestination.ProfileEdit) } }
    NativeMyFamilyScreen(onNavigate = onNavigate, onBack = onBack)
}
