/*
 * Reads and writes session credentials and two user preferences as string entries in a
 * SecureStore, keyed by the companion constants. load rebuilds credentials only when the access
 * token, device id and pickle key are all present. It falls back to a default display name when
 * the stored one is missing or blank. save writes all seven session keys in one putAll call,
 * passing null optional fields as null values, and clearSession passes null for every session key.
 * Theme and voice volume live under separate keys that clearSession leaves untouched.
 */
package com.belmeza.messenger.data

import com.belmeza.messenger.SecureStore

class SessionStore(private val secureStore: SecureStore) {
    fun load(): SessionCredentials? {
        // If any of the three required keys is missing, load returns null, which the refresh
        // coordinator treats as no session.
        val accessToken = secureStore.get(KEY_ACCESS_TOKEN) ?: return null
        val deviceId = secureStore.get(KEY_DEVICE_ID) ?: return null
        val pickleKey = secureStore.get(KEY_PICKLE_KEY) ?: return null
        val displayName = secureStore.get(KEY_DISPLAY_NAME)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: DEFAULT_DISPLAY_NAME
        return SessionCredentials(
            accessToken = accessToken,
            deviceId = deviceId,
            pickleKey = pickleKey,
            displayName = displayName,
            refreshToken = secureStore.get(KEY_REFRESH_TOKEN),
            accessExpiresAt = secureStore.get(KEY_ACCESS_EXPIRES_AT),
            refreshExpiresAt = secureStore.get(KEY_REFRESH_EXPIRES_AT),
        )
    }

    fun save(credentials: SessionCredentials) {
        secureStore.putAll(
            mapOf(
                KEY_ACCESS_TOKEN to credentials.accessToken,
                KEY_DEVICE_ID to credentials.deviceId,
                KEY_PICKLE_KEY to credentials.pickleKey,
                KEY_DISPLAY_NAME to credentials.displayName,
                KEY_REFRESH_TOKEN to credentials.refreshToken,
                KEY_ACCESS_EXPIRES_AT to credentials.accessExpiresAt,
                KEY_REFRESH_EXPIRES_AT to credentials.refreshExpiresAt,
            ),
        )
    }

    fun clearSession() {
        secureStore.putAll(
            mapOf(
                KEY_ACCESS_TOKEN to null,
                KEY_DEVICE_ID to null,
                KEY_PICKLE_KEY to null,
                KEY_DISPLAY_NAME to null,
                KEY_REFRESH_TOKEN to null,
                KEY_ACCESS_EXPIRES_AT to null,
                KEY_REFRESH_EXPIRES_AT to null,
            ),
        )
    }

    fun loadThemeMode(): String {
        // Returns system when no theme is stored; a stored value is not checked against the
        // supported set.
        return secureStore.get(KEY_THEME_MODE) ?: THEME_SYSTEM
    }

    fun saveThemeMode(value: String) {
        // Any value other than system, light or dark throws IllegalArgumentException before
        // anything is written.
        require(value in SUPPORTED_THEMES) { "Unsupported theme mode: $value" }
        secureStore.put(KEY_THEME_MODE, value)
    }

    /** Stored voice volume, clamped to [MIN_VOICE_VOLUME, MAX_VOICE_VOLUME]. */
    fun loadVoiceVolume(): Int {
        // A non-numeric value falls back to 100. For example, a stored 300 loads as 200 and a
        // stored 20 loads as 50.
        val stored = secureStore.get(KEY_VOICE_VOLUME)?.toIntOrNull() ?: DEFAULT_VOICE_VOLUME
        return stored.coerceIn(MIN_VOICE_VOLUME, MAX_VOICE_VOLUME)
    }

    fun saveVoiceVolume(value: Int) {
        // The value is clamped before writing as well, so saving 10 stores 50.
        secureStore.put(
            KEY_VOICE_VOLUME,
            value.coerceIn(MIN_VOICE_VOLUME, MAX_VOICE_VOLUME).toString(),
        )
    }

    companion object {
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_PICKLE_KEY = "pickle_key"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_ACCESS_EXPIRES_AT = "access_expires_at"
        private const val KEY_REFRESH_EXPIRES_AT = "refresh_expires_at"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_VOICE_VOLUME = "voice_volume"
        const val MIN_VOICE_VOLUME = 50
        const val MAX_VOICE_VOLUME = 200
        const val DEFAULT_VOICE_VOLUME = 100
        const val DEFAULT_DISPLAY_NAME = "Пользователь"
        private const val THEME_SYSTEM = "system"
        private val SUPPORTED_THEMES = setOf("system", "light", "dark")
    }
}
