/*
 * Holds profile values; nickname and badge default to fixed texts, every other field defaults to
 * null.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeProfileSnapshot(
    val nickname: String = "用户",
    val badge: String = "高原探索者",
    val phone: String? = null,
    val gender: String? = null,
    val age: Int? = null,
    val weight: Int? = null,
    val lungCapacity: Int? = null
)
