/*
 * Wraps a Navigation 3 back stack and implements MessengerNavigator by changing that stack in
 * place. The selected tab and the current route are worked out from the stack on each read and are
 * not cached. A Compose state flag records when startup normalization has finished, so anything
 * that reads it recomposes when the flag flips.
 */
package com.belmeza.messenger.ui.navigation

import androidx.compose.runtime.mutableStateOf
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

class MessengerNavigationState(
    val currentBackStack: NavBackStack<NavKey>,
) : MessengerNavigator {
    private val normalizationState = mutableStateOf(false)

    val normalizationComplete: Boolean
        get() = normalizationState.value

    fun markNormalizationComplete() {
        normalizationState.value = true
    }

    /**
     * Scans from the top of the stack for the newest of the four tab routes and maps it through
     * presentation().parent. With no tab route on the stack, the result is CHATS.
     */
    val selectedTopLevel: TopLevelDestination
        get() = currentBackStack
            .asReversed()
            .filterIsInstance<MessengerRoute>()
            .firstOrNull { route ->
                route == ChatsRoute ||
                    route == ContactsRoute ||
                    route == SettingsRoute ||
                    route == ProfileRoute
            }
            ?.presentation()
            ?.parent
            ?: TopLevelDestination.CHATS

    override val currentRoute: MessengerRoute
        get() = currentBackStack.lastOrNull() as? MessengerRoute ?: ChatsRoute

    override fun selectTopLevel(destination: TopLevelDestination): TopLevelSelection {
        // Evaluated before the stack is changed. Reselected is true only when this tab was already
        // selected and its root route was on top.
        val wasSelected =
            selectedTopLevel == destination && currentRoute == destination.rootRoute
        @Suppress("UNCHECKED_CAST")
        selectTopLevelInStack(currentBackStack as MutableList<MessengerRoute>, destination)
        return TopLevelSelection(destination = destination, reselected = wasSelected)
    }

    override fun navigate(route: MessengerRoute) {
        // A ChatRoute already on the stack is reached by popping everything above its last copy
        // instead of pushing it again; e.g. [Chats, Chat(a), Contacts] plus Chat(a) gives [Chats,
        // Chat(a)].
        if (route is ChatRoute) {
            val existingIndex = currentBackStack.indexOfLast { it == route }
            if (existingIndex >= 0) {
                while (currentBackStack.lastIndex > existingIndex) {
                    currentBackStack.removeLastOrNull()
                }
                return
            }
        }
        // Any other route is pushed unless it equals the current top entry.
        if (currentBackStack.lastOrNull() != route) {
            currentBackStack.add(route)
        }
    }

    override fun navigateUp(): Boolean {
        // The bottom entry is never popped; false reports that nothing was removed.
        if (currentBackStack.size <= 1) return false
        currentBackStack.removeLastOrNull()
        return true
    }
}
