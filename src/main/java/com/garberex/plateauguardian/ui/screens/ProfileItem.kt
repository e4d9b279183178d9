/*
 * Pairs a GuardDestination with an icon vector and description text for one profile entry.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.garberex.plateauguardian.ui.navigation.GuardDestination

internal data class ProfileItem(
    val destination: GuardDestination,
    val icon: ImageVector,
    val description: String
)
