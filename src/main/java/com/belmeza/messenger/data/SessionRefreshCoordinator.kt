/*
 * Loads stored credentials and checks whether the access token is near expiry. When a refresh is
 * due, it exchanges the refresh token through the native bridge and saves the rotated tokens back
 * to the store. Both public entry points are synchronized on this object, so refreshes run one at
 * a time. A null result means no session is stored.
 */
package com.belmeza.messenger.data

import com.belmeza.messenger.NativeBridge
import java.time.Instant
import org.json.JSONObject

object SessionRefreshCoordinator {
    /**
     * An access token that expires within two minutes of now counts as due for refresh.
     */
    private const val REFRESH_SKEW_SECONDS = 120L

    @Synchronized
    fun refreshIfNeeded(store: SessionStore): SessionRefreshResult? {
        return refresh(store, force = false)
    }

    @Synchronized
    fun forceRefresh(store: SessionStore): SessionRefreshResult? {
        return refresh(store, force = true)
    }

    private fun refresh(store: SessionStore, force: Boolean): SessionRefreshResult? {
        val current = store.load() ?: return null
        // Without a refresh token, the current credentials are returned unrotated, even when the
        // refresh is forced.
        val refreshToken = current.refreshToken
            ?: return SessionRefreshResult(credentials = current, rotated = false)
        if (!force && !shouldRefresh(current.accessExpiresAt, Instant.now())) {
            return SessionRefreshResult(credentials = current, rotated = false)
        }
        val response = JSONObject(NativeBridge.refreshSession(refreshToken))
        if (!response.optBoolean("ok")) {
            throw IllegalStateException(response.optString("error").ifBlank { "session refresh rejected" })
        }
        val refreshed = current.copy(
            // Refresh rotates tokens for an existing device; device_id stays canonical.
            accessToken = response.getString("access_token"),
            refreshToken = response.getString("refresh_token"),
            accessExpiresAt = response.getString("access_expires_at"),
            refreshExpiresAt = response.getString("refresh_expires_at"),
        )
        store.save(refreshed)
        return SessionRefreshResult(credentials = refreshed, rotated = true)
    }

    internal fun shouldRefresh(accessExpiresAt: String?, now: Instant): Boolean {
        val expiresAt = accessExpiresAt?.let { value -> runCatching { Instant.parse(value) }.getOrNull() }
            ?: return false
        // For example, an expiry of 10:01:00 with now at 10:00:00 gives a cutoff of 10:02:00; the
        // expiry is not after the cutoff, so a refresh is due. A missing or unparseable expiry
        // never triggers a refresh.
        return !expiresAt.isAfter(now.plusSeconds(REFRESH_SKEW_SECONDS))
    }
}
