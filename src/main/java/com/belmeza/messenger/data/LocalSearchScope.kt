/*
 * Holds the database path, device id and conversation id passed to every native search call.
 */
package com.belmeza.messenger.data

data class LocalSearchScope(
    val databasePath: String,
    val deviceId: String,
    val conversationId: String
)
