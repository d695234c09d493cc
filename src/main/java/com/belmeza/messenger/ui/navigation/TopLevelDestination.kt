/*
 * Four top-level destinations, each paired with its root MessengerRoute object.
 */
package com.belmeza.messenger.ui.navigation

enum class TopLevelDestination(
    val rootRoute: MessengerRoute,
) {
    CHATS(ChatsRoute),
    CONTACTS(ContactsRoute),
    SETTINGS(SettingsRoute),
    PROFILE(ProfileRoute),
}
