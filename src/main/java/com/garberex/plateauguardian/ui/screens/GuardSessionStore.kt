package com.garberex.plateauguardian.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import org.json.JSONObject

private const val AUTH_REQUEST_TIMEOUT_MILLIS = 35000

private const val DEFAULT_REMOTE_API_BASE = "https://www.service-host.example/api"

private const val DEFAULT_HOST_TUNNEL_API_BASE = "http://10.0.2.2:18000/api"

private const val DEFAULT_LOCAL_API_BASE = "http://10.0.2.2:8000/api"

private const val DEFAULT_GENYMOTION_API_BASE = "http://10.0.3.2:8000/api"

private const val REQUEST_TIMEOUT_MILLIS = 15000

private const val PREFS_NAME = "plateau_guard_session"

private const val PREF_AUTH_TOKEN = "auth_token"

private const val PREF_PREFERRED_API_BASE = "preferred_api_base"

private const val SECURE_PREFS_NAME = "plateau_guard_secure_session"

private const val DEFAULT_REMOTE_API_BASE_APEX = "https://service-host.example/api"

/**
 * AES256_SIV keeps encrypted key names deterministic so lookups by name still match; values use
 * randomized AES256_GCM.
 */
private fun buildSecurePrefs(context: Context): SharedPreferences {
    val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    return EncryptedSharedPreferences.create(
        SECURE_PREFS_NAME,
        masterKey,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
}

// Direct-IP API bases are replaced by the default remote base.
private fun normalizeApiBasePreference(value: String?): String? {
    // Trims and drops one trailing slash, so "…/api/" matches "…/api"; null stays null.
    val normalized = value?.trim()?.removeSuffix("/") ?: return null
    return if (normalized == "http://203.0.113.10/api" || normalized == "https://203.0.113.10/api") {
        DEFAULT_REMOTE_API_BASE
    } else {
        normalized
    }
}

private fun JSONObject.optIntOrNull(name: String): Int? {
    // Accepts numbers or numeric strings; fractions truncate toward zero, e.g. "2.9" gives 2.
    // Missing, JSON null or other types give null.
    return if (has(name) && !isNull(name)) opt(name).let { value ->
        when (value) {
            is Number -> value.toDouble().toInt()
            is String -> value.toDoubleOrNull()?.toInt()
            else -> null
        }
    } else null
}

/**
 * Same lookup as optIntOrNull, without truncation.
 */
private fun JSONObject.optDoubleOrNull(name: String): Double? {
    return if (has(name) && !isNull(name)) opt(name).let { value ->
        when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> null
        }
    } else null
}
