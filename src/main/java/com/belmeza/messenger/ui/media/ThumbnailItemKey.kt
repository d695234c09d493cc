/*
 * Adapts a caller's (index, item) key function into an index-only key lookup over items.
 */
package com.belmeza.messenger.ui.media

private class ThumbnailItemKey(
    private val key: (Int, MediaGalleryItem) -> Any,
    private val items: List<MediaGalleryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
