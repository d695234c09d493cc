/*
 * Clears the legacy destination cache when the Compose effect that returned this result is
 * disposed.
 */
package com.belmeza.messenger.ui.navigation

import androidx.compose.runtime.DisposableEffectResult

private class LegacyDestinationCacheDisposable(
    private val legacyDestinationCache: LegacyDestinationCache,
) : DisposableEffectResult {
    override fun dispose() = legacyDestinationCache.clear()
}
