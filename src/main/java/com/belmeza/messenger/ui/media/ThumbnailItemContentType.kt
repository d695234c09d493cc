package com.belmeza.messenger.ui.media

private class ThumbnailItemContentType(
    private val items: List<MediaGalleryItem>,
) : (Int) -> Any? {
    // All thumbnails share a single content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, matching the key lambda's bounds
        // behaviour.
        items[index]
        return null
    }
}
