/*
 * Serializable MessengerRoute destination that carries no arguments.
 */
package com.belmeza.messenger.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object HistoryTransferRoute : MessengerRoute
