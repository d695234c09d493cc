/*
 * Argument-free serializable route object; as a data object it has one instance.
 */
package com.belmeza.messenger.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object RootTabsRoute : MessengerRoute
