package com.belmeza.messenger.ui.chat

/**
 * Reading position in the chat timeline.
 */
internal data class TimelineAnchor(
    val id: String?,
    val offset: Int,
    val tail: Boolean,
    val sequence: Long? = null
)
