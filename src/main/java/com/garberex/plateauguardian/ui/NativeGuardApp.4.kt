package com.garberex.plateauguardian.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.garberex.plateauguardian.ui.navigation.GuardDestination
import com.garberex.plateauguardian.ui.screens.GuardSessionStore
import com.garberex.plateauguardian.ui.screens.NativeFamilyFormScreen
import com.garberex.plateauguardian.ui.screens.NativeHealthDetailsScreen
import com.garberex.plateauguardian.ui.screens.NativeMyAboutScreen
import com.garberex.plateauguardian.ui.screens.NativeMyAccountScreen
import com.garberex.plateauguardian.ui.screens.NativeMyAgreementsScreen
import com.garberex.plateauguardian.ui.screens.NativeMyServiceScreen
import com.garberex.plateauguardian.ui.screens.NativePrivacyCenterScreen
import com.garberex.plateauguardian.ui.screens.NativeSleepInsightsScreen
import com.garberex.plateauguardian.ui.screens.NativeSplashScreen
import com.garberex.plateauguardian.ui.theme.PlateauGuardianTheme

/**
 * Root composable: owns the session store, the splash flag, the nav controller and the bottom bar
 * shown above every route.
 */
@Composable
fun NativeGuardApp() {
    val context = LocalContext.current
    // Remembered so every screen that is passed sessionStore shares one instance for the life of
    // this composition.
    val sessionStore = remember { GuardSessionStore(context) }
    val navController = rememberNavController()
    // Saveable so a configuration change does not reset the flag after the splash has already
    // finished.
    var splashFinished by rememberSaveable { mutableStateOf(false) }
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination
    val currentRoute = currentDestination?.route

    // Only flips the flag after 1000 ms, which turns the splash's enabled off. It never navigates;
    // leaving Splash happens only through onFinished or onStartNow. Once the flag is true, the
    // rerun does nothing.
    LaunchedEffect(splashFinished) {
        if (!splashFinished) {
            kotlinx.coroutines.delay(1000)
            splashFinished = true
        }
    }

    // Clears everything above Dashboard, keeping Dashboard itself, so switching tabs never piles
    // screens up. With saveState false, a tab's state is not kept when you leave it. Single-top
    // stops a second copy when the current tab is tapped again.
    val navigateTopLevel: (String) -> Unit = { route ->
        navController.navigate(route) {
            popUpTo(GuardDestination.Dashboard.route) {
                saveState = false
            }
            launchSingleTop = true
        }
    }
    // Pops the back stack, or opens the fallback destination when nothing can be popped.
    val navigateBackOr: (GuardDestination) -> Unit = { fallbackRoute: GuardDestination ->
        if (!navController.popBackStack()) {
            // Reached only when popBackStack returns false. The fallback is pushed onto the
            // existing stack without popping anything.
            navController.navigate(fallbackRoute.route) {
                launchSingleTop = true
            }
        }
    }

    PlateauGuardianTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                AnimatedVisibility(
                    visible = shouldShowBottomBar(currentRoute),
                    enter = fadeIn(animationSpec = tween(180)),
                    exit = fadeOut(animationSpec = tween(140))
                ) {
                    // Whether the bar shows depends only on currentRoute, which is null before the
                    // first destination is on the stack.
                    PlateauBottomBar(
                        currentDestination = currentDestination,
                        onNavigate = navigateTopLevel
                    )
                }
            }
        ) { padding ->
            NavHost(
                navController = navController,
                startDestination = GuardDestination.Splash.route,
                enterTransition = { fadeIn(animationSpec = tween(220)) },
                exitTransition = { fadeOut(animationSpec = tween(180)) },
                popEnterTransition = { fadeIn(animationSpec = tween(190)) },
                popExitTransition = { fadeOut(animationSpec = tween(190)) },
                modifier = Modifier
            ) {
                // Both callbacks check isLoggedIn at the moment they fire, so a login made before
                // that point sends the user to Dashboard.
                composable(GuardDestination.Splash.route) {
                    NativeSplashScreen(
                        enabled = !splashFinished,
                        onFinished = {
                            splashFinished = true
                            navController.navigate(
                                if (sessionStore.isLoggedIn()) GuardDestination.Dashboard.route else GuardDestination.Login.route
                            ) {
                                // Inclusive removes Splash, so pressing back from Dashboard or
                                // Login does not show the splash again.
                                popUpTo(GuardDestination.Splash.route) { inclusive = true }
                            }
                        },
                        onStartNow = {
                            splashFinished = true
                            val nextRoute = if (sessionStore.isLoggedIn()) GuardDestination.Dashboard.route else GuardDestination.Login.route
                            navController.navigate(nextRoute) {
                                // Same removal as onFinished, so the splash can be left either way
                                // without it staying below the next screen.
                                popUpTo(GuardDestination.Splash.route) { inclusive = true }
                            }
                        }
                    )
                }
                
                
                
                // memberId is optional and has a default, so the plain "family/form" route also
                // matches this destination.
                composable(
                    route = "family/form?memberId={memberId}",
                    arguments = listOf(navArgument("memberId") { type = NavType.StringType; defaultValue = "" })
                ) {
                    NativeFamilyFormScreen(
                        onBack = {
                            navigateBackOr(GuardDestination.MyFamily)
                        }
                    )
                }
                
                
                
                composable(GuardDestination.MyAccount.route) {
                    NativeMyAccountScreen(
                        sessionStore = sessionStore,
                        onEditProfile = {
                            navigateBackOr(GuardDestination.ProfileEdit)
                        },
                        onLogout = {
                            navController.navigate(GuardDestination.Login.route) {
                                popUpTo(navController.graph.findStartDestination().id) { inclusive = true }
                            }
                        }
                    )
                }
                
                
                
                composable(GuardDestination.PrivacyCenter.route) {
                    // launchSingleTop is not set here, so tapping the same entry twice pushes two
                    // copies.
                    NativePrivacyCenterScreen(
                        onRouteClick = { route ->
                            navController.navigate(route.route)
                        },
                        onBack = { navigateBackOr(GuardDestination.ProfileEdit) }
                    )
                }
                
                
                
                composable(GuardDestination.MyService.route) {
                    NativeMyServiceScreen(
                        onRouteClick = { route ->
                            navController.navigate(route.route)
                        },
                        onBack = { navigateBackOr(GuardDestination.ProfileEdit) }
                    )
                }
                
                
                
                composable(GuardDestination.MyAgreements.route) {
                    NativeMyAgreementsScreen(onBack = { navigateBackOr(GuardDestination.ProfileEdit) })
                }
                
                
                
                composable(GuardDestination.MyAbout.route) {
                    NativeMyAboutScreen(onBack = { navigateBackOr(GuardDestination.ProfileEdit) })
                }
                
                
                
                // Health and sleep screens fall back to Dashboard. The account sub-screens fall
                // back to ProfileEdit.
                composable(GuardDestination.HealthDetails.route) {
                    NativeHealthDetailsScreen(
                        sessionStore = sessionStore,
                        onBack = { navigateBackOr(GuardDestination.Dashboard) }
                    )
                }
                
                
                
                composable(GuardDestination.SleepInsights.route) {
                    NativeSleepInsightsScreen(
                        onBack = { navigateBackOr(GuardDestination.Dashboard) }
                    )
                }
                
                
            }
        }
    }
}
