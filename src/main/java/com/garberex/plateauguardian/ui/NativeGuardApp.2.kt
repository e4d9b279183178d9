package com.garberex.plateauguardian.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garberex.plateauguardian.ui.navigation.GuardDestination
import com.garberex.plateauguardian.ui.screens.GuardSessionStore
import com.garberex.plateauguardian.ui.screens.NativeAssessmentScreen
import com.garberex.plateauguardian.ui.screens.NativeDashboardScreen
import com.garberex.plateauguardian.ui.screens.NativeEngineScreen
import com.garberex.plateauguardian.ui.screens.NativeProfileScreen
import com.garberex.plateauguardian.ui.screens.NativeResultScreen

// Composable destinations for the dashboard, profile, engine, assessment and result screens,
// each wiring its navigation callbacks to the NavHostController or to the back navigation function.

@Composable
private fun AnimatedContentScope.dashboardDestination(sessionStore: GuardSessionStore, navController: NavHostController, entry: NavBackStackEntry) {
    // Every callback calls navigate with only a route, so each tap pushes a new back-stack entry
    // above the dashboard; no pop-up or single-top options are set.
    NativeDashboardScreen(
        sessionStore = sessionStore,
        onOpenProfile = { navController.navigate(GuardDestination.Profile.route) },
        onOpenEngine = { navController.navigate(GuardDestination.Engine.route) },
        onOpenAssessment = { navController.navigate(GuardDestination.Assessment.route) },
        onOpenEmergency = { navController.navigate(GuardDestination.Emergency.route) },
        onOpenReport = { navController.navigate(GuardDestination.Report.route) },
        onOpenConsultation = { navController.navigate(GuardDestination.Consultation.route) },
        onOpenHomeDisconnected = { navController.navigate(GuardDestination.HomeDisconnected.route) },
    )
}

@Composable
private fun AnimatedContentScope.profileDestination(sessionStore: GuardSessionStore, navController: NavHostController, entry: NavBackStackEntry) {
    // The profile screen gets no back callback; it picks its own destination and that
    // destination's route is used as is.
    NativeProfileScreen(
        sessionStore = sessionStore,
        onNavigate = { navController.navigate(it.route) },
    )
}

@Composable
private fun AnimatedContentScope.engineDestination(navController: NavHostController, navigateBackOr: (GuardDestination) -> Unit, entry: NavBackStackEntry) {
    // Back from the engine screen hands Dashboard to navigateBackOr as the fallback destination.
    NativeEngineScreen(
        onNavigate = { navController.navigate(it.route) },
        onBack = { navigateBackOr(GuardDestination.Dashboard) },
    )
}

@Composable
private fun AnimatedContentScope.assessmentDestination(navController: NavHostController, navigateBackOr: (GuardDestination) -> Unit, entry: NavBackStackEntry) {
    NativeAssessmentScreen(
        onNavigate = { navController.navigate(it.route) },
        onBack = { navigateBackOr(GuardDestination.Dashboard) },
    )
}

@Composable
private fun AnimatedContentScope.resultDestination(navController: NavHostController, navigateBackOr: (GuardDestination) -> Unit, entry: NavBackStackEntry) {
    // Back from the result screen hands Assessment, not Dashboard, to navigateBackOr, so the
    // fallback leads one step up the flow rather than to the start.
    NativeResultScreen(
        onNavigate = { navController.navigate(it.route) },
        onBack = { navigateBackOr(GuardDestination.Assessment) },
    )
}
