/*
 * Wraps one private SharedPreferences file with typed getters and savers for each settings group,
 * and checks or clamps values so that out-of-range data reads back as a default. Most groups are
 * read and written as one data class in a single edit. Notification settings exist globally and
 * per device; a device's keys are derived from a hash of its id and are created under a shared
 * lock on first read. Callers can subscribe to any change through observeChanges and close the
 * returned handle to unsubscribe.
 */
package com.belmeza.messenger.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.security.MessageDigest

class AppPreferences(context: Context) {
    /**
     * Uses the application context, so holding this object does not keep an Activity alive.
     */
    private val storage = context.applicationContext
        .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Any stored value other than 1, 1.5 or 2 reads back as 1; if the key holds a non-float,
     * getFloat throws and runCatching also yields 1.
     */
    fun voicePlaybackSpeed(): Float =
        runCatching { storage.getFloat(KEY_VOICE_SPEED, 1f) }
            .getOrDefault(1f)
            .takeIf { it == 1f || it == 1.5f || it == 2f } ?: 1f

    fun saveVoicePlaybackSpeed(value: Float) {
        // Accepts only the values the reader keeps, so a saved speed never silently reads back as
        // 1.
        require(value == 1f || value == 1.5f || value == 2f) { "Unsupported voice playback speed" }
        storage.edit { putFloat(KEY_VOICE_SPEED, value) }
    }

    /**
     * A missing threshold reads as 20; a stored 150 reads as 100 and a stored -5 as 0.
     */
    fun effectPreferences(): EffectPreferences = EffectPreferences(
        batteryThreshold = storage.getInt(KEY_EFFECTS_BATTERY_THRESHOLD, 20).coerceIn(0, 100),
        ignoreBatteryRestrictions = storage.getBoolean(KEY_EFFECTS_IGNORE_BATTERY, false)
    )

    fun save(value: EffectPreferences) {
        storage.edit {
            putInt(KEY_EFFECTS_BATTERY_THRESHOLD, value.batteryThreshold.coerceIn(0, 100))
            putBoolean(KEY_EFFECTS_IGNORE_BATTERY, value.ignoreBatteryRestrictions)
        }
    }

    fun language(): String =
        storage.getString(KEY_LANGUAGE, "").orEmpty().takeIf { it in setOf("", "ru", "en") }.orEmpty()

    fun saveLanguage(value: String) {
        require(value in setOf("", "ru", "en"))
        storage.edit { putString(KEY_LANGUAGE, value) }
    }

    fun browserPackage(): String = storage.getString(KEY_EXTERNAL_BROWSER, "").orEmpty()

    fun saveBrowserPackage(value: String) {
        // Accepts empty, the literal "chooser", or a dotted name of letters, digits and
        // underscores up to 255 characters; "com.example.app" passes, "com/x" throws
        // IllegalArgumentException.
        require(value.length <= 255 && (value.isEmpty() || value == "chooser" || value.matches(Regex("[A-Za-z0-9_.]+"))))
        storage.edit { putString(KEY_EXTERNAL_BROWSER, value) }
    }

    fun observeChanges(onChanged: () -> Unit): AutoCloseable {
        // Fires for every key in the file, and the changed key is ignored; the returned closeable
        // captures the listener, so holding it keeps the listener reachable.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> onChanged() }
        storage.registerOnSharedPreferenceChangeListener(listener)
        return AutoCloseable { storage.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    fun notifications(): NotificationPreferences = NotificationPreferences(
        enabled = storage.getBoolean(KEY_NOTIFICATIONS, true),
        previews = storage.getBoolean(KEY_NOTIFICATION_PREVIEWS, true),
        sound = storage.getBoolean(KEY_NOTIFICATION_SOUND, true),
        vibration = storage.getBoolean(KEY_NOTIFICATION_VIBRATION, true)
    )

    fun save(value: NotificationPreferences) {
        storage.edit {
            putBoolean(KEY_NOTIFICATIONS, value.enabled)
            putBoolean(KEY_NOTIFICATION_PREVIEWS, value.previews)
            putBoolean(KEY_NOTIFICATION_SOUND, value.sound)
            putBoolean(KEY_NOTIFICATION_VIBRATION, value.vibration)
        }
    }

    fun notifications(deviceId: String): NotificationPreferences {
        // A blank id gets fixed settings with notifications off, and nothing is written.
        if (deviceId.isBlank()) {
            return NotificationPreferences(
                enabled = false,
                previews = false,
                sound = true,
                vibration = true
            )
        }
        val prefix = notificationPrefix(deviceId)
        synchronized(NOTIFICATION_SCOPE_LOCK) {
            // The first device scope inherits the global settings; later ones start from defaults.
            if (!storage.contains("${prefix}enabled")) {
                // The migrated flag is written with the first scope, so only the first device
                // copies the global values; with global previews on, device A starts with previews
                // on and a later device B starts with them off.
                val initial = if (!storage.contains(KEY_NOTIFICATION_SCOPE_MIGRATED)) {
                    notifications()
                } else {
                    NotificationPreferences(
                        enabled = true,
                        previews = false,
                        sound = true,
                        vibration = true
                    )
                }
                // The flag and scope keys go in one edit; edit updates memory at once, so the
                // reads below and later contains checks see them.
                storage.edit {
                    putBoolean(KEY_NOTIFICATION_SCOPE_MIGRATED, true)
                    putBoolean("${prefix}enabled", initial.enabled)
                    putBoolean("${prefix}previews", initial.previews)
                    putBoolean("${prefix}sound", initial.sound)
                    putBoolean("${prefix}vibration", initial.vibration)
                }
            }
            return NotificationPreferences(
                enabled = storage.getBoolean("${prefix}enabled", true),
                previews = storage.getBoolean("${prefix}previews", false),
                sound = storage.getBoolean("${prefix}sound", true),
                vibration = storage.getBoolean("${prefix}vibration", true)
            )
        }
    }

    fun saveNotifications(deviceId: String, value: NotificationPreferences) {
        // Blank ids throw here, unlike the reader, which returns fixed values for them.
        require(deviceId.isNotBlank())
        val prefix = notificationPrefix(deviceId)
        synchronized(NOTIFICATION_SCOPE_LOCK) {
            storage.edit {
                // Setting the flag means a save made before any read also stops later new devices
                // from copying the global settings.
                putBoolean(KEY_NOTIFICATION_SCOPE_MIGRATED, true)
                putBoolean("${prefix}enabled", value.enabled)
                putBoolean("${prefix}previews", value.previews)
                putBoolean("${prefix}sound", value.sound)
                putBoolean("${prefix}vibration", value.vibration)
            }
        }
    }

    // Keys are scoped by a SHA-256 hex digest of the device id.
    private fun notificationPrefix(deviceId: String): String {
        // The 32 digest bytes become 64 lowercase hex characters, so the prefix has a fixed length
        // and the raw id never appears in key names.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(deviceId.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
        return "notification_scope_${digest}_"
    }

    fun privacy(): PrivacyPreferences = PrivacyPreferences(
        blockScreenshots = storage.getBoolean(KEY_BLOCK_SCREENSHOTS, false),
        clearSensitiveClipboard = storage.getBoolean(KEY_CLEAR_CLIPBOARD, true)
    )

    fun save(value: PrivacyPreferences) {
        storage.edit {
            putBoolean(KEY_BLOCK_SCREENSHOTS, value.blockScreenshots)
            putBoolean(KEY_CLEAR_CLIPBOARD, value.clearSensitiveClipboard)
        }
    }

    fun data(): DataPreferences = DataPreferences(
        autoDownloadImages = storage.getBoolean(KEY_AUTO_IMAGES, true),
        autoDownloadVideo = storage.getBoolean(KEY_AUTO_VIDEO, false),
        autoDownloadAudio = storage.getBoolean(KEY_AUTO_AUDIO, true),
        useMobileData = storage.getBoolean(KEY_MOBILE_DATA, true),
        animations = storage.getBoolean(KEY_ANIMATIONS, true)
    )

    fun save(value: DataPreferences) {
        storage.edit {
            putBoolean(KEY_AUTO_IMAGES, value.autoDownloadImages)
            putBoolean(KEY_AUTO_VIDEO, value.autoDownloadVideo)
            putBoolean(KEY_AUTO_AUDIO, value.autoDownloadAudio)
            putBoolean(KEY_MOBILE_DATA, value.useMobileData)
            putBoolean(KEY_ANIMATIONS, value.animations)
        }
    }

    companion object {
        private const val FILE_NAME = "messenger_preferences"
        private const val KEY_NOTIFICATIONS = "notifications_enabled"
        private const val KEY_NOTIFICATION_PREVIEWS = "notification_previews"
        private const val KEY_NOTIFICATION_SOUND = "notification_sound"
        private const val KEY_NOTIFICATION_VIBRATION = "notification_vibration"
        private const val KEY_BLOCK_SCREENSHOTS = "privacy_block_screenshots"
        private const val KEY_CLEAR_CLIPBOARD = "privacy_clear_clipboard"
        private const val KEY_AUTO_IMAGES = "data_auto_images"
        private const val KEY_AUTO_VIDEO = "data_auto_video"
        private const val KEY_AUTO_AUDIO = "data_auto_audio"
        private const val KEY_MOBILE_DATA = "data_mobile"
        private const val KEY_ANIMATIONS = "ui_animations"
        private const val KEY_VOICE_SPEED = "voice_playback_speed"
        private const val KEY_EFFECTS_BATTERY_THRESHOLD = "effects_battery_threshold"
        private const val KEY_EFFECTS_IGNORE_BATTERY = "effects_ignore_battery"
        private const val KEY_LANGUAGE = "interface_language"
        private const val KEY_EXTERNAL_BROWSER = "external_browser_package"
        private const val KEY_NOTIFICATION_SCOPE_MIGRATED = "notification_scope_migrated"
        /**
         * Lives in the companion, so scope creation is serialized across all AppPreferences
         * instances in the process.
         */
        private val NOTIFICATION_SCOPE_LOCK = Any()
    }
}
