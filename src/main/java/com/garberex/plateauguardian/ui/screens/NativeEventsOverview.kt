/*
 * Holds an event list and an active count stored separately, not derived.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeEventsOverview(
    val activeCount: Int = 0,
    val items: List<NativeGuardEvent> = emptyList()
)
