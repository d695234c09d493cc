/*
 * Session tokens, device id, pickle key and display name; refresh fields may be null.
 */
package com.belmeza.messenger.data

data class SessionCredentials(
    val accessToken: String,
    val deviceId: String,
    val pickleKey: String,
    val displayName: String,
    val refreshToken: String? = null,
    val accessExpiresAt: String? = null,
    val refreshExpiresAt: String? = null,
)
