/*
 * The text of a message before editing, with an optional revision, a caption flag and entities
 * JSON.
 */
package com.belmeza.messenger.ui.chat

data class MessageEditOriginal(
    val text: String,
    val revision: String?,
    val caption: Boolean = false,
    val entitiesJson: String = "[]",
)
