package com.belmeza.messenger.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Serializable so saved back stacks can be restored across recreation.
 */
@Serializable
sealed interface MessengerRoute : NavKey
