/*
 * Attachment filter kinds, each carrying the lowercase text written as "kind" in encoded filters.
 */
package com.belmeza.messenger.data

enum class LocalSearchAttachmentKind(val wire: String) {
    ALL("all"),
    PHOTO("photo"),
    VIDEO("video"),
    FILE("file")
}
