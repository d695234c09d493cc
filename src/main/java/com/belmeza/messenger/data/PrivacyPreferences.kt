/*
 * Plain value holder of two privacy toggles with no logic of its own.
 */
package com.belmeza.messenger.data

data class PrivacyPreferences(
    val blockScreenshots: Boolean,
    val clearSensitiveClipboard: Boolean
)
