/*
 * Keeps one root View per legacy route so a screen's View outlives the Compose host that shows it.
 * viewFor returns the cached View, moving it out of a detached old parent, or builds and restores
 * a new one. releaseHost saves the View's state and drops it from the cache, as retain also does
 * for unattached Views. Neither drops a View whose route is kept by the last retain call, nor the
 * chats and contacts roots, which leave only through clear. Each handed-out View is registered
 * with the state store so snapshots see it.
 */
package com.belmeza.messenger.ui.navigation

import android.view.View
import android.view.ViewGroup

/**
 * Хранит root-View легаси-экранов, пока их панели существуют в текущей конфигурации.
 * View переносится в новый host, если разрушенный host уже отсоединён.
 */
internal class LegacyDestinationCache(
    private val viewFactory: (MessengerRoute) -> View,
    private val hierarchyStateStore: LegacyHierarchyStateStore,
    private val onViewReady: (MessengerRoute, View) -> Unit = { _, _ -> },
    private val onViewReleased: (MessengerRoute, View) -> Unit = { _, _ -> },
) {
    // Holds at most one View per route; a route's View is dropped only through retain, releaseHost
    // or clear.
    private val rootViews = mutableMapOf<MessengerRoute, View>()
    private var retainedRoutes: Set<MessengerRoute> = emptySet()

    fun viewFor(route: MessengerRoute): View {
        val cached = rootViews[route]
        if (cached != null) {
            if (cached.parent != null) {
                // An attached cached View still belongs to a live host, and placing it in a second
                // parent would break, so this fails fast; a detached View is just removed from its
                // old parent.
                if (cached.isAttachedToWindow) {
                    error("A route View must have only one active host: $route")
                }
                (cached.parent as? ViewGroup)?.removeView(cached)
            }
            hierarchyStateStore.track(route, cached)
            onViewReady(route, cached)
            return cached
        }
        val created = viewFactory(route)
        // Only freshly built Views get restored state; a cached View already carries its live
        // state.
        hierarchyStateStore.restore(route, created)
        hierarchyStateStore.track(route, created)
        rootViews[route] = created
        onViewReady(route, created)
        return created
    }

    fun retain(routes: Set<MessengerRoute>) {
        retainedRoutes = routes
        // Iterates over a copy because entries are removed from rootViews inside the loop.
        rootViews.toMap().forEach { (route, view) ->
            if (!route.isCacheableLegacyRoot() && route !in routes && !view.isAttachedToWindow) {
                rootViews.remove(route)
                onViewReleased(route, view)
            }
        }
    }

    fun releaseHost(route: MessengerRoute, view: View) {
        hierarchyStateStore.save(route, view)
        // The identity check stops a host that releases an already replaced View from evicting the
        // newer cached one.
        if (
            !route.isCacheableLegacyRoot() &&
            route !in retainedRoutes &&
            rootViews[route] === view
        ) {
            rootViews.remove(route)
            onViewReleased(route, view)
        }
    }

    fun clear() {
        rootViews.forEach { (route, view) -> onViewReleased(route, view) }
        rootViews.clear()
    }
}
