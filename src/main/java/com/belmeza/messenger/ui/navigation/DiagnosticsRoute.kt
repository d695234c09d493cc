/*
 * Argument-free serializable route; data object equality matches by type, so a decoded copy equals
 * the instance.
 */
package com.belmeza.messenger.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object DiagnosticsRoute : MessengerRoute
