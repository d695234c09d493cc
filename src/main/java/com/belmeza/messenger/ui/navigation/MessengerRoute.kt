/*
 * MessengerRoute is the serializable sealed key type held on the Navigation 3 back stack.
 * presentation maps each route to the tab it sits under and to top-level or detail chrome.
 */
package com.belmeza.messenger.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
sealed interface MessengerRoute : NavKey

/**
 * currentTopLevel affects only RootTabsRoute, ChatRoute, DevicesRoute and HistoryTransferRoute;
 * every other route has a fixed parent.
 */
fun MessengerRoute.presentation(
    currentTopLevel: TopLevelDestination = TopLevelDestination.CHATS,
): DestinationPresentation =
    when (this) {
        RootTabsRoute -> DestinationPresentation(currentTopLevel, NavigationChrome.TOP_LEVEL)
        ChatsRoute -> DestinationPresentation(TopLevelDestination.CHATS, NavigationChrome.TOP_LEVEL)
        ContactsRoute -> DestinationPresentation(TopLevelDestination.CONTACTS, NavigationChrome.TOP_LEVEL)
        SettingsRoute -> DestinationPresentation(TopLevelDestination.SETTINGS, NavigationChrome.TOP_LEVEL)
        ProfileRoute -> DestinationPresentation(TopLevelDestination.PROFILE, NavigationChrome.TOP_LEVEL)
        is ChatRoute -> DestinationPresentation(currentTopLevel, NavigationChrome.DETAIL)
        // These open under SETTINGS only when SETTINGS is current; from any other tab, e.g. CHATS,
        // the parent is PROFILE.
        DevicesRoute, HistoryTransferRoute -> {
            val opener = if (currentTopLevel == TopLevelDestination.SETTINGS) {
                TopLevelDestination.SETTINGS
            } else {
                TopLevelDestination.PROFILE
            }
            DestinationPresentation(opener, NavigationChrome.DETAIL)
        }
        // Settings subpages and the diagnostics and log screens always show as SETTINGS detail.
        NotificationSettingsRoute,
        PrivacySettingsRoute,
        StorageSettingsRoute,
        -> DestinationPresentation(TopLevelDestination.SETTINGS, NavigationChrome.DETAIL)
        DiagnosticsRoute,
        LogsRoute,
        is LogDetailRoute,
        -> DestinationPresentation(TopLevelDestination.SETTINGS, NavigationChrome.DETAIL)
    }
