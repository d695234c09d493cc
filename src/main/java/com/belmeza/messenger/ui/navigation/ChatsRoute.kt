/*
 * Serializable route with no arguments; as a data object it has one instance and a readable
 * toString.
 */
package com.belmeza.messenger.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ChatsRoute : MessengerRoute
