/*
 * Bundles a list row's texts with an optional click handler, which defaults to null.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeListAction(
    val title: String,
    val description: String,
    val trailing: String = "查看",
    val onClick: (() -> Unit)? = null
)
