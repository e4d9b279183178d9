/*
 * Holds the sign-in state parsed from the auth status reply. The defaults describe a signed-out
 * offline user with no bound accounts.
 */
package com.garberex.plateauguardian.ui.screens

data class NativeAuthStatus(
    val authenticated: Boolean = false,
    val mode: String = "offline",
    val identityAnchor: String = "phone",
    val phoneBound: Boolean = false,
    val phoneMasked: String? = null,
    val emailBound: Boolean = false,
    val emailMasked: String? = null,
    val googleBound: Boolean = false,
    val wechatBound: Boolean = false,
    val appleBound: Boolean = false
)
