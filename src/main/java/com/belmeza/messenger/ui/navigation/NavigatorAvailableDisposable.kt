/*
 * When the Compose effect is disposed, it passes null to the callback to report that no navigator
 * is available.
 */
package com.belmeza.messenger.ui.navigation

import androidx.compose.runtime.DisposableEffectResult

private class NavigatorAvailableDisposable(
    private val onNavigatorAvailable: (MessengerNavigator?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onNavigatorAvailable(null)
}
