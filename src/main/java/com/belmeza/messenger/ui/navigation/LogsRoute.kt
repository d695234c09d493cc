/*
 * Serializable route without arguments, a single data object instance.
 */
package com.belmeza.messenger.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
internal data object LogsRoute : MessengerRoute
