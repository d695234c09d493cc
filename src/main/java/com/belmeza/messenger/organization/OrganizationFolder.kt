/*
 * Defines a folder through explicit chat id sets and an unread filter.
 */
package com.belmeza.messenger.organization

data class OrganizationFolder(
    val id: String,
    val name: String,
    val included: Set<String> = emptySet(),
    val excluded: Set<String> = emptySet(),
    val unreadOnly: Boolean = false,
    val includeArchived: Boolean = false,
) {
    fun contains(id: String, unread: Boolean, archived: Boolean): Boolean {
        // Exclusion beats inclusion. Any other chat joins only if unreadOnly is set, the chat is
        // unread, and it is not archived unless includeArchived is set.
        if (id in excluded) return false
        if (id in included) return true
        return unreadOnly && unread && (includeArchived || !archived)
    }
}
