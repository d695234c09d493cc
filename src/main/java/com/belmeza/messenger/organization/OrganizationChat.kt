/*
 * Holds a chat's id, its archived flag and an optional mute end time in milliseconds.
 */
package com.belmeza.messenger.organization

data class OrganizationChat(
    val id: String,
    val archived: Boolean,
    val muteUntilMs: Long?,
)
