/*
 * Lists the actions a chat item can expose to accessibility services.
 */
package com.belmeza.messenger.ui.chat

internal enum class ChatAccessibilityAction { REPLY, SAVE, DELETE, ANSWER }
