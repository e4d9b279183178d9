/*
 * Wires the app's whole navigation shell: NativeGuardApp creates one session store and one
 * NavHostController, runs a one-second splash timer, and puts a NavHost inside a Scaffold whose
 * bottom bar fades in and out with the current route. The nav graph starts at Splash, which sends
 * the user to Dashboard or Login by the store's isLoggedIn(); addGuardDestinations registers every
 * other route. Each route gets a small wrapper that turns its screen's callbacks into either a
 * plain navController.navigate or the shared navigateBackOr, which pops the stack or opens a fixed
 * fallback destination. The same controller, store and back function are handed to every wrapper.
 * The frame, card and pill composables at the end size themselves from the adaptive spec.
 */
package com.garberex.plateauguardian.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.garberex.plateauguardian.ui.navigation.GuardDestination
import com.garberex.plateauguardian.ui.screens.GuardPlaceholderScreen
import com.garberex.plateauguardian.ui.screens.GuardSessionStore
import com.garberex.plateauguardian.ui.screens.LocalNativeAdaptiveSpec
import com.garberex.plateauguardian.ui.screens.NativeAdaptiveSpec
import com.garberex.plateauguardian.ui.screens.NativeAssessmentScreen
import com.garberex.plateauguardian.ui.screens.NativeAttractionDetailsScreen
import com.garberex.plateauguardian.ui.screens.NativeDashboardScreen
import com.garberex.plateauguardian.ui.screens.NativeEmergencyContactScreen
import com.garberex.plateauguardian.ui.screens.NativeEmergencyScreen
import com.garberex.plateauguardian.ui.screens.NativeEngineScreen
import com.garberex.plateauguardian.ui.screens.NativeFamilyFormScreen
import com.garberex.plateauguardian.ui.screens.NativeHealthDetailsScreen
import com.garberex.plateauguardian.ui.screens.NativeHomeDisconnectedScreen
import com.garberex.plateauguardian.ui.screens.NativeHomeLockScreen
import com.garberex.plateauguardian.ui.screens.NativeHomeLockScreenOffScreen
import com.garberex.plateauguardian.ui.screens.NativeLoginScreen
import com.garberex.plateauguardian.ui.screens.NativeMyAboutScreen
import com.garberex.plateauguardian.ui.screens.NativeMyAccountScreen
import com.garberex.plateauguardian.ui.screens.NativeMyAgreementsScreen
import com.garberex.plateauguardian.ui.screens.NativeMyFamilyScreen
import com.garberex.plateauguardian.ui.screens.NativeMyIdentityScreen
import com.garberex.plateauguardian.ui.screens.NativeMyServiceScreen
import com.garberex.plateauguardian.ui.screens.NativeNotificationsScreen
import com.garberex.plateauguardian.ui.screens.NativePersonalInfoScreen
import com.garberex.plateauguardian.ui.screens.NativePrivacyCenterScreen
import com.garberex.plateauguardian.ui.screens.NativePrivacySettingsScreen
import com.garberex.plateauguardian.ui.screens.NativeProfileEditScreen
import com.garberex.plateauguardian.ui.screens.NativeProfileScreen
import com.garberex.plateauguardian.ui.screens.NativeReportScreen
import com.garberex.plateauguardian.ui.screens.NativeResultScreen
import com.garberex.plateauguardian.ui.screens.NativeSafetyAdviceScreen
import com.garberex.plateauguardian.ui.screens.NativeSleepInsightsScreen
import com.garberex.plateauguardian.ui.screens.NativeSplashScreen
import com.garberex.plateauguardian.ui.screens.NativeSupportListScreen
import com.garberex.plateauguardian.ui.screens.NativeText
import com.garberex.plateauguardian.ui.screens.NativeTextSubtle
import com.garberex.plateauguardian.ui.screens.NativeWidthClass
import com.garberex.plateauguardian.ui.screens.nativeAdaptiveSpec
import com.garberex.plateauguardian.ui.screens.rememberNativeAdaptiveSpec
import com.garberex.plateauguardian.ui.theme.PlateauGuardianTheme

/**
 * Root composable: owns the session store, the splash flag, the nav controller and the bottom bar
 * shown above every route.
 * Root composable that wires navigation, session storage and the bottom navigation bar.
 */
@Composable
fun NativeGuardApp() {
    // Keyed on the application context, which stays the same object across recompositions, so the
    // remembered store is built once and holds no reference to the activity.
    val context = LocalContext.current.applicationContext
    val sessionStore = remember(context) { GuardSessionStore(context) }
    val navController = rememberNavController()
    // rememberSaveable keeps the flag across configuration changes, so a rotation after the timer
    // has run does not restart the splash delay.
    var splashFinished by rememberSaveable { mutableStateOf(false) }
    // Collected as state, so every push or pop recomposes the root and re-evaluates bar visibility
    // and tab selection; the entry is null until the NavHost has placed its first destination.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination
    val currentRoute = currentDestination?.route

    // Keyed on the flag: the first run waits 1000 ms and sets it to true, which relaunches the
    // effect, and that second run does nothing. The effect only flips the flag; leaving Splash is
    // done by the splash screen's own callbacks further down.
    LaunchedEffect(splashFinished) {
        if (!splashFinished) {
            kotlinx.coroutines.delay(1000)
            splashFinished = true
        }
    }

    // Used only by the bottom bar. Each tab switch first pops back to Dashboard without removing
    // it, so tabs never pile up. Example: the stack Dashboard, Engine, Assessment becomes
    // Dashboard, Profile after tapping Profile, and tapping Dashboard leaves just Dashboard.
    val navigateTopLevel: (String) -> Unit = { route ->
        navController.navigate(route) {
            // saveState = false drops the state of the popped entries, so returning to a tab shows
            // it fresh rather than restored.
            popUpTo(GuardDestination.Dashboard.route) {
                saveState = false
            }
            // Keeps a second copy of the destination already on top from being pushed when the
            // selected tab is tapped again.
            launchSingleTop = true
        }
    }
    // Pops the back stack, or opens the fallback destination when nothing can be popped.
    val navigateBackOr: (GuardDestination) -> Unit = remember(navController) {
        { fallback ->
            if (!navController.popBackStack()) {
                // Reached only when popBackStack() returns false, that is, when there is no entry
                // below the current one to go back to.
                navController.navigate(fallback.route) {
                    launchSingleTop = true
                    // Restores any state saved earlier for the fallback route; navigateTopLevel
                    // always saves none, so after a tab switch this has nothing to bring back.
                    restoreState = true
                }
            }
        }
    }

    // The theme wraps the Scaffold so the bar, the NavHost and every screen share the same
    // Material colours and type.
    PlateauGuardianTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                AnimatedVisibility(
                    visible = shouldShowBottomBar(currentRoute),
                    enter = fadeIn(animationSpec = tween(180)),
                    exit = fadeOut(animationSpec = tween(140))
                ) {
                    // Receives the destination read from the back stack for highlighting, and
                    // sends taps through navigateTopLevel rather than a plain navigate.
                    PlateauBottomBar(
                        currentDestination = currentDestination,
                        onNavigate = navigateTopLevel
                    )
                }
            },
            containerColor = Color(0xFFF5F5F5)
        ) { innerPadding ->
            val navHostModifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)

            // Remembered on the store, the controller and navigateBackOr, all stable here, so
            // NavHost gets the same builder on each recomposition. splashFinished is not a key:
            // the splash entry reads the live state value whenever it composes.
            val buildNavGraph = remember(sessionStore, navController, navigateBackOr) {
                { graphBuilder: NavGraphBuilder ->
                    with(graphBuilder) {
                        // Splash is the start destination, so it is the only entry on a fresh
                        // stack. Both callbacks below set the flag before navigating, which keeps
                        // the timer from running again once the user has left.
                        composable(GuardDestination.Splash.route) {
                            // The two callbacks do the same thing: set the flag, pick Dashboard
                            // when sessionStore.isLoggedIn() is true and Login otherwise, and
                            // replace Splash with that route.
                            NativeSplashScreen(
                                enabled = !splashFinished,
                                onFinished = {
                                    splashFinished = true
                                    navController.navigate(
                                        if (sessionStore.isLoggedIn()) GuardDestination.Dashboard.route else GuardDestination.Login.route
                                    ) {
                                        // inclusive = true removes Splash itself, so Back from
                                        // Dashboard or Login leaves the app instead of showing the
                                        // splash again.
                                        popUpTo(GuardDestination.Splash.route) { inclusive = true }
                                    }
                                },
                                onStartNow = {
                                    splashFinished = true
                                    val nextRoute = if (sessionStore.isLoggedIn()) GuardDestination.Dashboard.route else GuardDestination.Login.route
                                    navController.navigate(nextRoute) {
                                        // Same pop as in onFinished, so either way of leaving the
                                        // splash leaves one entry on the stack.
                                        popUpTo(GuardDestination.Splash.route) { inclusive = true }
                                    }
                                }
                            )
                        }
                    }
                    // Registered after Splash inside the same builder call; the start destination
                    // is set by NavHost below, not by the order of registration.
                    addGuardDestinations(
                        sessionStore = sessionStore,
                        navController = navController,
                        navigateBackOr = navigateBackOr,
                        navGraph = graphBuilder
                    )
                }
            }

            // Every push fades in over 220 ms and out over 180 ms; pops use 190 ms both ways.
            // innerPadding from the Scaffold keeps content clear of the bottom bar while it is
            // shown.
            NavHost(
                navController = navController,
                startDestination = GuardDestination.Splash.route,
                enterTransition = { fadeIn(animationSpec = tween(220)) },
                exitTransition = { fadeOut(animationSpec = tween(180)) },
                popEnterTransition = { fadeIn(animationSpec = tween(190)) },
                popExitTransition = { fadeOut(animationSpec = tween(190)) },
                modifier = navHostModifier,
                builder = buildNavGraph
            )
        }
    }
}

/**
 * The four top-level tabs. The icon is picked per destination; a tab is selected when the current
 * destination or one of its parents has the tab's route.
 */
@Composable
fun PlateauBottomBar(currentDestination: NavDestination?, onNavigate: (String) -> Unit) {
    // The list order sets the tab order from left to right, and each tab's route is what
    // navigateTopLevel pushes.
    val bottomItems = listOf(
        GuardDestination.Dashboard,
        GuardDestination.Engine,
        GuardDestination.Consultation,
        GuardDestination.Profile
    )

    NavigationBar(containerColor = Color.White) {
        // A tab is selected when its route matches the current destination or any graph above it
        // in the hierarchy. `== true` turns a null destination, before the first entry exists,
        // into no selection.
        bottomItems.forEach { item ->
            val selected = currentDestination?.hierarchy?.any { it.route == item.route } == true
            // The title is used both as the visible label and as the icon's content description.
            NavigationBarItem(
                selected = selected,
                onClick = { onNavigate(item.route) },
                icon = {
                    Icon(
                        imageVector = when (item) {
                            // Each of the four tabs gets its own outlined icon.
                            GuardDestination.Dashboard -> Icons.Outlined.Home
                            GuardDestination.Engine -> Icons.Outlined.Lock
                            GuardDestination.Consultation -> Icons.Outlined.LocalHospital
                            GuardDestination.Profile -> Icons.Outlined.AccountCircle
                            else -> Icons.Outlined.Notifications
                        },
                        contentDescription = item.title
                    )
                },
                label = { Text(item.title) }
            )
        }
    }
}

// The bar is hidden on Splash and Login, and before the first destination is on the stack.
fun shouldShowBottomBar(currentRoute: String?): Boolean =
    currentRoute != null && currentRoute != GuardDestination.Splash.route && currentRoute != GuardDestination.Login.route

/**
 * Each composable lambda runs with an AnimatedContentScope receiver (passed on as `this`) and gets
 * the back-stack entry (`it`). Each wrapper receives the controller when its screen can open other
 * routes, and navigateBackOr with a fixed fallback for Back.
 */
fun addGuardDestinations(
    sessionStore: GuardSessionStore,
    navController: NavHostController,
    navigateBackOr: (GuardDestination) -> Unit,
    navGraph: NavGraphBuilder,
) {
    // Login gets the store and the controller; its wrapper clears Login from the stack after a
    // successful login.
    navGraph.composable(GuardDestination.Login.route) {
        loginScreen(sessionStore, navController, this, it)
    }
    navGraph.composable(GuardDestination.Dashboard.route) {
        dashboardDestination(sessionStore, navController, it)
    }
    navGraph.composable(GuardDestination.Profile.route) {
        profileDestination(sessionStore, navController, it)
    }
    navGraph.composable(GuardDestination.Engine.route) {
        engineDestination(navController, navigateBackOr, it)
    }
    // Assessment and Result form a chain: Result falls back to Assessment, and Assessment falls
    // back to Dashboard.
    navGraph.composable(GuardDestination.Assessment.route) {
        assessmentDestination(navController, navigateBackOr, it)
    }
    navGraph.composable(GuardDestination.Result.route) {
        resultDestination(navController, navigateBackOr, it)
    }
    navGraph.composable(GuardDestination.Emergency.route) {
        emergencyContent(navController, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.Report.route) {
        reportContent(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.Consultation.route) {
        safetyAdviceContent(navController, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.DoctorList.route) {
        supportListContent(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.ProfileEdit.route) {
        profileEditContent(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.PersonalInfo.route) {
        personalInfoContent(navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.MyIdentity.route) {
        myIdentityContent(navController, navigateBackOr, this, it)
    }
    navGraph.composable(GuardDestination.MyFamily.route) {
        myFamilyContent(navController, navigateBackOr, this, it)
    }
    // memberId is an optional query argument. A bare "family/form" matches with memberId set to an
    // empty string, and "family/form?memberId=7" gives "7". This route is written out here rather
    // than taken from GuardDestination.
    navGraph.composable(
        route = "family/form?memberId={memberId}",
        arguments = listOf(navArgument("memberId") { type = NavType.StringType; defaultValue = "" })
    ) {
        familyFormScreen(navigateBackOr, this, it)
    }
    // MyAccount is the only wrapper shown that sends the user back to Login, through its logout
    // callback.
    navGraph.composable(GuardDestination.MyAccount.route) {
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
        emergencyContactRoute(navigateBackOr, it)
    }
    navGraph.composable(GuardDestination.Notifications.route) {
        notificationsRoute(sessionStore, navigateBackOr, it)
    }
    navGraph.composable(GuardDestination.PrivacySettings.route) {
        privacySettingsRoute(sessionStore, navigateBackOr, it)
    }
    navGraph.composable(GuardDestination.AttractionDetails.route) {
        attractionDetailsRoute(navigateBackOr, it)
    }
    navGraph.composable(GuardDestination.HomeLock.route) {
        homeLockRoute(navController, navigateBackOr, it)
    }
    navGraph.composable(GuardDestination.HomeLockScreenOff.route) {
        homeLockOffRoute(navigateBackOr, it)
    }
    navGraph.composable(GuardDestination.HomeDisconnected.route) {
        homeDisconnectedRoute(navigateBackOr, it)
    }
    // Linked from the privacy centre and the profile shortcuts, but served by no screen yet: each
    // shows the placeholder page with its title.
    listOf(
        GuardDestination.PROFILE_IDENTITY,
        GuardDestination.PROFILE_SECURITY,
        GuardDestination.PROFILE_PRIVACY,
        GuardDestination.PrivacyProfileManager,
        GuardDestination.TermsOfService,
        GuardDestination.PrivacyPolicy,
        GuardDestination.PersonalInfoList,
        GuardDestination.Permissions,
        GuardDestination.ReportCenter(),
    ).forEach { destination ->
        navGraph.composable(destination.route) {
            // destination is captured separately in each iteration, so each placeholder entry
            // shows its own title.
            GuardPlaceholderScreen(title = destination.title)
        }
    }
}

@Composable
private fun loginScreen(
    sessionStore: GuardSessionStore,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Remembered on the controller so the login screen receives the same callback instance across
    // recompositions.
    val onLogin = remember(navController) {
        {
            // Pushes Dashboard and removes Login inclusively, so Back from Dashboard leaves the
            // app rather than returning to the login form.
            navController.navigate(GuardDestination.Dashboard.route) {
                popUpTo(GuardDestination.Login.route) { inclusive = true }
            }
        }
    }
    NativeLoginScreen(
        sessionStore = sessionStore,
        onLoginSuccess = onLogin,
    )
}

/**
 * Hosts NativeFamilyFormScreen on the "family/form?memberId={memberId}" route.
 */
@Composable
private fun familyFormScreen(
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Back pops to whatever opened the form; on an empty stack it opens MyFamily.
    NativeFamilyFormScreen(
        onBack = {
            navigateBackOr(GuardDestination.MyFamily)
        }
    )
}

@Composable
private fun myAccountScreen(
    sessionStore: GuardSessionStore,
    navigateBackOr: (GuardDestination) -> Unit,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Back falls back to ProfileEdit. Logout is driven only by the screen's onLoggedOut callback,
    // which this wrapper turns into the navigation below.
    NativeMyAccountScreen(
        sessionStore = sessionStore,
        onBack = {
            navigateBackOr(GuardDestination.ProfileEdit)
        },
        onLoggedOut = {
            navController.navigate(GuardDestination.Login.route) {
                // Splash, the graph's start, is no longer on the stack, so the whole graph is
                // popped: Back from Login then leaves the app instead of showing the old session.
                popUpTo(navController.graph.id) { inclusive = true }
            }
        }
    )
}

@Composable
private fun privacyCenterScreen(
    navController: NavHostController,
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Chosen destinations are pushed with a plain navigate on top of the privacy centre, so Back
    // from them returns here.
    NativePrivacyCenterScreen(
        onNavigate = { route ->
            navController.navigate(route.route)
        },
        onBack = { navigateBackOr(GuardDestination.ProfileEdit) }
    )
}

@Composable
private fun myServiceScreen(
    navController: NavHostController,
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Same pattern as the privacy centre: pushes go on top of this screen, and Back falls back to
    // ProfileEdit.
    NativeMyServiceScreen(
        onNavigate = { route ->
            navController.navigate(route.route)
        },
        onBack = { navigateBackOr(GuardDestination.ProfileEdit) }
    )
}

@Composable
private fun myAgreementsScreen(navigateBackOr: (GuardDestination) -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A read-only page with no outgoing navigation; Back falls back to ProfileEdit.
    NativeMyAgreementsScreen(onBack = { navigateBackOr(GuardDestination.ProfileEdit) })
}

@Composable
private fun myAboutScreen(navigateBackOr: (GuardDestination) -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Same as the agreements page: only Back, with ProfileEdit as the fallback.
    NativeMyAboutScreen(onBack = { navigateBackOr(GuardDestination.ProfileEdit) })
}

@Composable
private fun healthDetailsScreen(
    sessionStore: GuardSessionStore,
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Shares the session store with the dashboard; Back falls back to Dashboard.
    NativeHealthDetailsScreen(
        sessionStore = sessionStore,
        onBack = { navigateBackOr(GuardDestination.Dashboard) }
    )
}

@Composable
private fun sleepInsightsScreen(navigateBackOr: (GuardDestination) -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Back falls back to Dashboard.
    NativeSleepInsightsScreen(
        onBack = { navigateBackOr(GuardDestination.Dashboard) }
    )
}


// Composable destinations for the dashboard, profile, engine, assessment and result screens,
// each wiring its navigation callbacks to the NavHostController or to the back navigation function.

@Composable
private fun AnimatedContentScope.dashboardDestination(sessionStore: GuardSessionStore, navController: NavHostController, entry: NavBackStackEntry) {
    // Each card pushes its route on top of Dashboard with no pop options. For tab routes such as
    // Engine, this gives the same stack as tapping the tab while on Dashboard.
    NativeDashboardScreen(
        sessionStore = sessionStore,
        onOpenProfile = { navController.navigate(GuardDestination.Profile.route) },
        onOpenEngine = { navController.navigate(GuardDestination.Engine.route) },
        onOpenAssessment = { navController.navigate(GuardDestination.Assessment.route) },
        onOpenEmergency = { navController.navigate(GuardDestination.Emergency.route) },
        onOpenReport = { navController.navigate(GuardDestination.Report.route) },
        onOpenConsultation = { navController.navigate(GuardDestination.Consultation.route) },
        onOpenDisconnected = { navController.navigate(GuardDestination.HomeDisconnected.route) },
    )
}

@Composable
private fun AnimatedContentScope.profileDestination(sessionStore: GuardSessionStore, navController: NavHostController, entry: NavBackStackEntry) {
    // The screen picks a GuardDestination and only its route string is used; the push keeps
    // Profile below it.
    NativeProfileScreen(
        sessionStore = sessionStore,
        onNavigate = { navController.navigate(it.route) },
    )
}

@Composable
private fun AnimatedContentScope.engineDestination(navController: NavHostController, navigateBackOr: (GuardDestination) -> Unit, entry: NavBackStackEntry) {
    // Pushes whatever the screen asks for; Back falls back to Dashboard.
    NativeEngineScreen(
        onNavigate = { navController.navigate(it.route) },
        onBack = { navigateBackOr(GuardDestination.Dashboard) },
    )
}

@Composable
private fun AnimatedContentScope.assessmentDestination(navController: NavHostController, navigateBackOr: (GuardDestination) -> Unit, entry: NavBackStackEntry) {
    // Pushes to Result go through onNavigate; Back falls back to Dashboard.
    NativeAssessmentScreen(
        onNavigate = { navController.navigate(it.route) },
        onBack = { navigateBackOr(GuardDestination.Dashboard) },
    )
}

@Composable
private fun AnimatedContentScope.resultDestination(navController: NavHostController, navigateBackOr: (GuardDestination) -> Unit, entry: NavBackStackEntry) {
    // Back falls back to Assessment, so leaving a result on an empty stack returns to the
    // assessment rather than the home screen.
    NativeResultScreen(
        onNavigate = { navController.navigate(it.route) },
        onBack = { navigateBackOr(GuardDestination.Assessment) },
    )
}

@Composable
internal fun emergencyContent(
    navController: NavHostController,
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
): Unit {
    // Both callbacks are remembered on what they capture, so the screen receives the same
    // instances until the controller or back function changes. The other internal wrappers below
    // follow the same pattern.
    val onNavigate = remember(navController) { { route: GuardDestination -> navController.navigate(route.route) } }
    val onBack = remember(navigateBackOr) { { navigateBackOr(GuardDestination.Dashboard) } }
    NativeEmergencyScreen(onNavigate = onNavigate, onBack = onBack)
}

@Composable
internal fun reportContent(
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
): Unit {
    // The report screen only needs Back, with Dashboard as the fallback.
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
    // The Consultation tab lands here; its pushes stack on top of it, and Back falls back to
    // Dashboard.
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
    // Back falls back to Dashboard, not to the consultation screen.
    val onBack = remember(navigateBackOr) { { navigateBackOr(GuardDestination.Dashboard) } }
    NativeSupportListScreen(onBack = onBack)
}

@Composable
internal fun profileEditContent(
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
): Unit {
    // Back falls back to Profile, the tab this editor belongs under.
    val onBack = remember(navigateBackOr) { { navigateBackOr(GuardDestination.Profile) } }
    NativeProfileEditScreen(onBack = onBack)
}

@Composable
internal fun personalInfoContent(
    navigateBackOr: (GuardDestination) -> Unit,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
): Unit {
    // Back falls back to ProfileEdit.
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
    // Pushes stack on top of the identity page; Back falls back to ProfileEdit.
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
    // The family list can push the family form, whose own Back falls back here to MyFamily.
    val onNavigate = remember(navController) { { route: GuardDestination -> navController.navigate(route.route) } }
    val onBack = remember(navigateBackOr) { { navigateBackOr(GuardDestination.ProfileEdit) } }
    NativeMyFamilyScreen(onNavigate = onNavigate, onBack = onBack)
}

private fun navigateToHealthDetails(navigateBackOr: (GuardDestination) -> Unit) {
    navigateBackOr(GuardDestination.HealthDetails)
}

/**
 * Despite the "navigateTo" names, these helpers call navigateBackOr: they pop first and open the
 * named destination only when nothing can be popped.
 */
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
    // The trailing lambda is the screen's only callback; it pops, or opens Dashboard on an empty
    // stack.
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
    // The notification and privacy-settings pages both get the store and fall back to
    // PrivacyCenter.
    NativeNotificationsScreen(sessionStore) { navigateToPrivacyCenter(navigateBackOr) }
}

@Composable
private fun AnimatedContentScope.privacySettingsRoute(
    sessionStore: GuardSessionStore,
    navigateBackOr: (GuardDestination) -> Unit,
    entry: NavBackStackEntry,
) {
    // Same fallback as the notifications page: pop, or open PrivacyCenter.
    NativePrivacySettingsScreen(sessionStore) { navigateToPrivacyCenter(navigateBackOr) }
}

@Composable
private fun AnimatedContentScope.attractionDetailsRoute(
    navigateBackOr: (GuardDestination) -> Unit,
    entry: NavBackStackEntry,
) {
    // Back pops, or opens Dashboard on an empty stack.
    NativeAttractionDetailsScreen { navigateToDashboard(navigateBackOr) }
}

@Composable
private fun AnimatedContentScope.homeLockRoute(
    navController: NavHostController,
    navigateBackOr: (GuardDestination) -> Unit,
    entry: NavBackStackEntry,
) {
    // The first lambda pushes HomeLockScreenOff on top of HomeLock; the trailing one pops or falls
    // back to Dashboard.
    NativeHomeLockScreen({ navController.navigate(GuardDestination.HomeLockScreenOff.route) }) { navigateToDashboard(navigateBackOr) }
}

@Composable
private fun AnimatedContentScope.homeLockOffRoute(
    navigateBackOr: (GuardDestination) -> Unit,
    entry: NavBackStackEntry,
) {
    // Back normally pops back to the HomeLock entry below; HomeLock is also the fallback when the
    // stack is empty.
    NativeHomeLockScreenOffScreen { navigateToHomeLock(navigateBackOr) }
}

@Composable
private fun AnimatedContentScope.homeDisconnectedRoute(
    navigateBackOr: (GuardDestination) -> Unit,
    entry: NavBackStackEntry,
) {
    // Back pops, or opens Dashboard on an empty stack.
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
    // The spec is computed here and provided to the whole subtree, so content that reads
    // LocalNativeAdaptiveSpec sees the same values this frame is laid out with.
    val adaptive = rememberNativeAdaptiveSpec()
    CompositionLocalProvider(LocalNativeAdaptiveSpec provides adaptive) {
        NativePageFrameContent(
            adaptive = adaptive,
            title = title,
            subtitle = subtitle,
            onBack = onBack,
            contentPadding = contentPadding,
            content = content,
        )
    }
}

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
    // Unlike the public frame, this overload installs no provider; it uses whatever
    // nativeAdaptiveSpec() returns. It takes onBack before subtitle, and the positional call below
    // must follow the content function's own order, with title last.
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
    // The gradient fills the whole screen, while the Column inside is capped in width and centred
    // at the top, so wide screens show gradient margins on both sides.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFEAF3FF), Color(0xFFF5F5F5)))),
    ) {
        // widthIn comes before fillMaxSize, so the column fills the available width only up to
        // pageMaxWidth; the padding then applies inside that capped width. Example: a
        // verticalSpacing of 16 dp gives 20 dp of top and bottom padding.
        Column(
            modifier = Modifier
                .widthIn(max = adaptive.pageMaxWidth)
                .fillMaxSize()
                .padding(horizontal = adaptive.horizontalPadding, vertical = adaptive.verticalSpacing + 4.dp)
                .align(Alignment.TopCenter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The back button and the title share one row aligned to the top, so a title wrapping
            // to its two-line limit grows downward beside the button.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                if (onBack != null) {
                    // The 8 dp end padding separates the button from the title and forms part of
                    // the subtitle indent below.
                    IconButton(onClick = onBack, modifier = Modifier.padding(end = 8.dp)) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "back")
                    }
                }
                // Long titles are cut at two lines with an ellipsis instead of pushing the body
                // down further.
                Text(text = title, color = NativeText, fontSize = adaptive.titleSize, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (subtitle != null) {
                // The 56 dp start indent, 48 dp for the button's touch target plus its 8 dp end
                // padding, lines the subtitle up under the title text. Line height is the body
                // size plus 6, so a 15 sp body gets 21 sp lines.
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(start = if (onBack != null) 56.dp else 0.dp, top = 6.dp, bottom = adaptive.verticalSpacing),
                    color = NativeTextSubtle,
                    fontSize = adaptive.bodySize,
                    lineHeight = (adaptive.bodySize.value + 6f).sp,
                )
            }
            // contentPadding applies only to the body column, not to the title row or subtitle, so
            // callers can inset the content without moving the header.
            Column(
                modifier = Modifier.fillMaxWidth().padding(contentPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}

@Composable
fun NativeCard(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    // Corner radius and inner padding come from the spec, while the title stays at a fixed 18 sp
    // and only the body text scales.
    val adaptive = nativeAdaptiveSpec()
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
            color = NativeText,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Same line-height rule as the frame's subtitle: body size plus 6 sp.
        Text(
            text = body,
            color = NativeTextSubtle,
            fontSize = adaptive.bodySize,
            lineHeight = (adaptive.bodySize.value + 6f).sp,
        )
    }
}

@Composable
fun NativeStatusPill(label: String, value: String, accent: Color) {
    // Horizontal padding is 12 dp for the Compact width class and 14 dp for every other class;
    // vertical padding is 10 dp either way.
    val adaptive = nativeAdaptiveSpec()
    // The background is the accent at 12% alpha, and the dot is the full accent, so one colour
    // tints both.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(22.dp))
            .background(accent.copy(alpha = 0.12f))
            .padding(horizontal = if (adaptive.widthClass == NativeWidthClass.Compact) 12.dp else 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An 8 dp square with an 8 dp corner radius has its corners clamped to half the size, so
        // it draws as a full circle.
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(accent),
        )
        // Label and value are joined with a single space, so "Pulse" and "72" show as "Pulse 72".
        Text(
            text = "$label $value",
            color = NativeText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// Back-arrow icon content, shared as a singleton composable lambda
internal val backArrowIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "返回",
        tint = NativeText
    )
}
