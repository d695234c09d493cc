package com.belmeza.messenger.ui.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * These routes keep their View for the whole cache lifetime.
 */
internal fun MessengerRoute.isCacheableLegacyRoot() =
    this == ChatsRoute || this == ContactsRoute

/** Стабильный ключ root-View пригоден для restore только для top-level экранов. */
internal fun MessengerRoute.legacyRootStateKey(): String? = when (this) {
    // These keys name Bundle entries, so changing them drops state saved earlier.
    ChatsRoute -> "legacy-root:chats"
    ContactsRoute -> "legacy-root:contacts"
    else -> null
}

/**
 * Survives configuration change through the Bundle produced by the store's Saver.
 */
@Composable
internal fun rememberLegacyHierarchyStateStore(): LegacyHierarchyStateStore =
    rememberSaveable(saver = LegacyHierarchyStateStore.Saver) { LegacyHierarchyStateStore() }

/**
 * Показывает root-View маршрута из кэша. При освобождении host состояние View
 * сохраняется, а сама View возвращается кэшу.
 */
@Composable
internal fun LegacyDestinationHost(
    route: MessengerRoute,
    cache: LegacyDestinationCache,
) {
    // factory runs once per host, onRelease once when the host leaves composition.
    AndroidView(
        factory = { cache.viewFor(route) },
        modifier = Modifier.fillMaxSize(),
        onRelease = { view -> cache.releaseHost(route, view) },
    )
}
