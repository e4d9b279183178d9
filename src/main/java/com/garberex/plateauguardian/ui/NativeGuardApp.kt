package com.garberex.plateauguardian.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.garberex.plateauguardian.ui.navigation.GuardDestination
import com.garberex.plateauguardian.ui.screens.GuardSessionStore

/**
 * Root composable that wires navigation, session storage and the bottom navigation bar.
 */
@Composable
fun NativeGuardApp() {
    val navController = rememberNavController()
    // The application context keeps the store independent of the hosting activity, and keying
    // remember on it keeps one store instance across recompositions.
    val context = LocalContext.current.applicationContext
    val sessionStore = remember(context) { GuardSessionStore(context) }
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = backStackEntry?.destination
    val navigateBackOr: (GuardDestination) -> Unit = remember(navController) {
        { fallback ->
            if (!navController.popBackStack()) {
                navController.navigate(fallback.route) {
                    // This stops a second copy of the fallback from being stacked if it is already
                    // on top.
                    launchSingleTop = true
                    restoreState = true
                }
            }
        }
    }

    val bottomItems = listOf(
        GuardDestination.Dashboard,
        GuardDestination.Engine,
        GuardDestination.Consultation,
        GuardDestination.Profile
    )

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            if (currentDestination?.route != GuardDestination.Login.route) {
                NavigationBar(containerColor = Color.White) {
                    bottomItems.forEach { item ->
                        val selected = currentDestination?.hierarchy?.any { it.route == item.route } == true
                        val onItemClick = remember(navController, item) {
                            {
                                navController.navigate(item.route) {
                                    // Popping back to the graph's start destination keeps tab
                                    // switches from growing the back stack, and saveState lets
                                    // restoreState bring back the popped screens when the tab is
                                    // picked again.
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            }
                        }
                        NavigationBarItem(
                            selected = selected,
                            onClick = onItemClick,
                            icon = {
                                Icon(
                                    imageVector = when (item) {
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
        },
        containerColor = Color(0xFFF5F5F5)
    ) { innerPadding ->
        val navHostModifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)

        // The builder is remembered so NavHost gets the same lambda until one of these keys
        // changes.
        val buildNavGraph = remember(sessionStore, navController, navigateBackOr) {
            { graphBuilder: NavGraphBuilder ->
                navGraphContent(
                    sessionStore = sessionStore,
                    navController = navController,
                    navigateBackOr = navigateBackOr,
                    navGraphBuilder = graphBuilder
                )
            }
        }

        NavHost(
            navController = navController,
            startDestination = GuardDestination.Login.route,
            modifier = navHostModifier,
            builder = buildNavGraph
        )
    }
}
