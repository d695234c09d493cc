/*
 * Argument-free serializable route; its one instance encodes with no fields under
 * kotlinx.serialization.
 */
package com.belmeza.messenger.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ContactsRoute : MessengerRoute
