package com.garberex.plateauguardian

import org.json.JSONObject

/**
 * Reads the Google sign-in options from the page's payload: "scopes" (an array of scope strings),
 * "idTokenClientId" and "serverClientId". A missing or blank value gives an empty list or null.
 */
internal object GoogleSignInBridgeSupport {
    fun resolveRequestedScopes(options: JSONObject?): List<String> {
        val scopes = options?.optJSONArray("scopes") ?: return emptyList()
        return (0 until scopes.length())
            .map { scopes.optString(it).trim() }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    fun resolveIdTokenClientId(options: JSONObject?): String? = optionalString(options, "idTokenClientId")

    fun resolveServerClientId(options: JSONObject?): String? = optionalString(options, "serverClientId")

    private fun optionalString(options: JSONObject?, key: String): String? =
        options?.optString(key)?.trim()?.takeIf { it.isNotEmpty() }
}
