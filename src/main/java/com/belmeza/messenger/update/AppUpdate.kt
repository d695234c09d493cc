/*
 * Serializable release description; the minimum supported version, APK size and release notes fall
 * back to defaults when omitted.
 */
package com.belmeza.messenger.update

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val minimumSupportedVersionCode: Int = 1,
    val apkUrl: String,
    val sha256: String,
    val apkSize: Long = 0,
    val releaseNotes: List<String> = emptyList(),
)
