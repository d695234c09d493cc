/*
 * Holds a chat's id, title and whether it is unread.
 */
package com.belmeza.messenger.organization

data class OrganizationChatChoice(
    val id: String,
    val title: String,
    val unread: Boolean,
)
