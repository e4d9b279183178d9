package com.garberex.plateauguardian.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import com.garberex.plateauguardian.ui.navigation.GuardDestination
import com.garberex.plateauguardian.ui.screens.GuardSessionStore
import com.garberex.plateauguardian.ui.screens.NativeLoginScreen

/**
 * Registers one composable per GuardDestination route on navGraph. Each screen gets only what it
 * uses: sessionStore for screens that read or change the session, navController for screens that
 * navigate forward, and navigateBackOr for screens with a back action. Inside each block, `this`
 * is the AnimatedContentScope and `it` is that route's back stack entry.
 */
fun addGuardDestinations(
    sessionStore: GuardSessionStore,
    navController: NavHostController,
    navigateBackOr: (NavBackStackEntry) -> Unit,
    navGraph: NavGraphBuilder,
) {
    navGraph.composable(GuardDestination.Login.route) {
        loginScreen(sessionStore, navController, this, it)
    }
    navGraph.composable(GuardDestination.Dashboard.route) {
        dashboardScreen(sessionStore, navController, this, it)
    }
    navGraph.composable(GuardDestination.Profile.route) {
        profileScreen(sessionStore, navController, this, it)
    }
    navGraph.composable(GuardDestination.Engine.route) {
        engineScreen(navController, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.Assessment.route) {
        assessmentScreen(navController, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.Result.route) {
        resultScreen(navController, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.Emergency.route) {
        emergencyScreen(navController, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.Report.route) {
        reportScreen(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.Consultation.route) {
        consultationScreen(navController, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.DoctorList.route) {
        doctorListScreen(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.ProfileEdit.route) {
        profileEditScreen(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.PersonalInfo.route) {
        personalInfoScreen(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.MyIdentity.route) {
        myIdentityScreen(navController, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.MyFamily.route) {
        myFamilyScreen(navController, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.FamilyForm.route) {
        familyFormScreen(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.MyAccount.route) {
        // MyAccount is the only screen given both sessionStore and navigateBackOr; note its
        // argument order differs from the other screens.
        myAccountScreen(sessionStore, navigateBackOr, navController, this, it)
    }
    navGraph.composable(GuardDestination.PrivacyCenter.route) {
        privacyCenterScreen(navController, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.MyService.route) {
        myServiceScreen(navController, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.MyAgreements.route) {
        myAgreementsScreen(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.MyAbout.route) {
        myAboutScreen(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.HealthDetails.route) {
        healthDetailsScreen(sessionStore, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.SleepInsights.route) {
        sleepInsightsScreen(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.EmergencyContact.route) {
        emergencyContactScreen(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.Notifications.route) {
        notificationsScreen(sessionStore, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.PrivacySettings.route) {
        privacySettingsScreen(sessionStore, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.AttractionDetails.route) {
        attractionDetailsScreen(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.HomeLock.route) {
        homeLockScreen(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.HomeLockScreenOff.route) {
        homeLockScreenOffScreen(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.HomeDisconnected.route) {
        homeDisconnectedScreen(navigateBackOr, this, it)
    }
}

/**
 * Hosts NativeLoginScreen. A successful login moves to Dashboard and clears Login from the back
 * stack.
 */
@Composable
private fun loginScreen(
    sessionStore: GuardSessionStore,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Keyed on navController, so the same callback instance is reused on every recomposition and
    // rebuilt only if the controller changes.
    val onLogin = remember(navController) {
        {
            navController.navigate(GuardDestination.Dashboard.route) {
                // Removing Login together with everything above it means Back from Dashboard
                // leaves the graph instead of returning to the login form.
                popUpTo(GuardDestination.Login.route) { inclusive = true }
            }
        }
    }
    NativeLoginScreen(
        sessionStore = sessionStore,
        onLogin = onLogin,
    )
}
