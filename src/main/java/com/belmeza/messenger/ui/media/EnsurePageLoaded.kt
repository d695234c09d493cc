/*
 * Forwards a single-page load request to ensureLoaded, passing the page index and a true flag
 * along with the items, state map, error callback and loader.
 */
package com.belmeza.messenger.ui.media

import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File

internal suspend fun ensurePageLoaded(
    page: Int,
    items: List<MediaGalleryItem>,
    states: SnapshotStateMap<String, MediaLoadState>,
    onError: (MediaGalleryItem, Throwable) -> Unit,
    loadMedia: suspend (MediaGalleryItem) -> File,
) {
    ensureLoaded(items, states, onError, loadMedia, page, true)
}
