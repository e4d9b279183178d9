/*
 * Pairs a title with its list of ProfileItem entries.
 */
package com.garberex.plateauguardian.ui.screens

internal data class ProfileGroup(
    val title: String,
    val items: List<ProfileItem>
)
