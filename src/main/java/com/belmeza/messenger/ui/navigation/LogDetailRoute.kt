/*
 * Serializable route to one log's detail screen, keyed by fileId.
 */
package com.belmeza.messenger.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
internal data class LogDetailRoute(
    val fileId: String,
) : MessengerRoute
