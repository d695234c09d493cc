/*
 * Stores View hierarchy state in a Bundle under legacyRootStateKey, so only chats and contacts
 * roots are tracked, saved or restored, and other routes return early. snapshot first saves every
 * tracked View, so the Saver gives Compose current state even for Views no host has released. On
 * restore, the Saver rebuilds the store around that Bundle, and restore later feeds it into new
 * Views.
 */
package com.belmeza.messenger.ui.navigation

import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import androidx.compose.runtime.saveable.Saver

/** Сохраняет иерархическое состояние только стабильных root-View. */
internal class LegacyHierarchyStateStore(
    private val savedState: Bundle = Bundle(),
) {
    /**
     * Keeps the latest View handed out for each keyed route.
     */
    private val trackedViews = mutableMapOf<MessengerRoute, View>()

    fun track(route: MessengerRoute, view: View) {
        if (route.legacyRootStateKey() != null) trackedViews[route] = view
    }

    fun save(route: MessengerRoute, view: View) {
        val key = route.legacyRootStateKey() ?: return
        val array = SparseArray<Parcelable>()
        view.saveHierarchyState(array)
        savedState.putSparseParcelableArray(key, array)
    }

    fun restore(route: MessengerRoute, view: View) {
        val key = route.legacyRootStateKey() ?: return
        val array = savedState.getSparseParcelableArray<Parcelable>(key) ?: return
        view.restoreHierarchyState(array)
    }

    fun snapshot(): Bundle {
        trackedViews.forEach { (route, view) -> save(route, view) }
        // Returns a copy, so later saves into savedState do not change the Bundle passed to the
        // saver.
        return Bundle(savedState)
    }

    companion object {
        val Saver: Saver<LegacyHierarchyStateStore, Bundle> = Saver(
            save = { store -> store.snapshot() },
            restore = ::LegacyHierarchyStateStore,
        )
    }
}
