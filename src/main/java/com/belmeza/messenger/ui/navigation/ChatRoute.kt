/*
 * Serializable route carrying only the conversation ID; as a data class, two routes are equal when
 * their IDs match.
 */
package com.belmeza.messenger.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ChatRoute(
    val conversationId: String,
) : MessengerRoute
