/*
 * Identifies one organization state by database path, user id and device id.
 */
package com.belmeza.messenger.organization

data class OrganizationScope(
    val databasePath: String,
    val userId: String,
    val deviceId: String,
)
