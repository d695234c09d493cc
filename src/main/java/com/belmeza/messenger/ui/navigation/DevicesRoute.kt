/*
 * Serializable singleton route with no arguments, so encoding it carries only its type.
 */
package com.belmeza.messenger.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object DevicesRoute : MessengerRoute
