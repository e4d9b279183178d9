/*
 * Describes one guard event; occurredAt may be null, and level defaults to 同步.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeGuardEvent(
    val id: String,
    val occurredAt: String? = null,
    val title: String,
    val level: String = "同步"
)
