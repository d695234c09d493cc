/*
 * Checks the pure navigation rules by calling them directly on hand-built route lists, with no
 * activity or UI. normalizeMessengerStack turns any route list into a stack rooted at ChatsRoute.
 * Each route's presentation pairs a top-level tab with a chrome kind. Choosing the tab already
 * shown pops the stack back to that tab's root.
 */
package com.belmeza.messenger.ui.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationRulesTest {
    @Test
    fun stackIsRootedAtChatsWithoutInvalidDuplicateOrRevisitedRoutes() {
        val a = ChatRoute("a")
        // From this input only ChatsRoute, a and DevicesRoute survive. The repeated a, the chat
        // whose id has a space and a '!', LogsRoute, and the later returns to ChatsRoute and a all
        // drop out.
        assertEquals(
            listOf(ChatsRoute, a, DevicesRoute),
            normalizeMessengerStack(listOf(ChatsRoute, a, a, ChatRoute("bad id!"), LogsRoute, ChatsRoute, a, DevicesRoute)),
        )
        val deep = (1..70).map { ChatRoute("c$it") }
        // Seventy chats plus the ChatsRoute root would be 71 entries, but only 64 are kept. That
        // is the root and the newest 63 chats, so c1 to c7 are gone and c8 comes first.
        val kept = normalizeMessengerStack(deep)
        assertEquals(64, kept.size)
        assertEquals(listOf(ChatsRoute, ChatRoute("c8")), kept.take(2))
        // A stack that does not start at ChatsRoute is reported as not renderable.
        assertFalse(isNavigationStackRenderable(listOf(a)))
    }

    @Test
    fun presentationMapsRoutesToTheirTabAndChrome() {
        assertEquals(DestinationPresentation(TopLevelDestination.CONTACTS, NavigationChrome.TOP_LEVEL), RootTabsRoute.presentation(TopLevelDestination.CONTACTS))
        assertEquals(DestinationPresentation(TopLevelDestination.PROFILE, NavigationChrome.DETAIL), DevicesRoute.presentation(TopLevelDestination.CHATS))
        assertEquals(DestinationPresentation(TopLevelDestination.SETTINGS, NavigationChrome.DETAIL), DevicesRoute.presentation(TopLevelDestination.SETTINGS))
        assertEquals(NavigationChrome.DETAIL, ChatRoute("a").presentation().chrome)
    }

    @Test
    fun selectingTheShownTabIsAReselectionAndPopsBackToItsRoot() {
        assertTrue(resolveTopLevelSelection(TopLevelDestination.PROFILE, TopLevelDestination.PROFILE).reselected)
        assertFalse(resolveTopLevelSelection(TopLevelDestination.CHATS, TopLevelDestination.PROFILE).reselected)
        val stack = mutableListOf<MessengerRoute>(ChatsRoute, SettingsRoute, NotificationSettingsRoute)
        selectTopLevelInStack(stack, TopLevelDestination.SETTINGS)
        assertEquals(listOf(ChatsRoute, SettingsRoute), stack)
        selectTopLevelInStack(stack, TopLevelDestination.CHATS)
        assertEquals(listOf<MessengerRoute>(ChatsRoute), stack)
    }
}
