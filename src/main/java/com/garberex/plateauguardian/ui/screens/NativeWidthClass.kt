/*
 * Three width categories, declared in ordinal order Compact, Standard, Expanded.
 */
package com.garberex.plateauguardian.ui.screens

enum class NativeWidthClass {
    Compact,
    Standard,
    Expanded
}
