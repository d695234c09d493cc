/*
 * Fallback entry provider that throws an IllegalStateException naming any key passed to it.
 */
package com.belmeza.messenger.ui.navigation

import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey

private object UnknownScreenProvider : (NavKey) -> NavEntry<NavKey> {
    override fun invoke(key: NavKey): NavEntry<NavKey> =
        error("Unknown screen $key")
}
