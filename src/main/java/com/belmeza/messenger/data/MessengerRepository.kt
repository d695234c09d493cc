/*
 * Wraps the native bridge for activation, syncing and cached loading against one database file,
 * turning each JSON reply into Kotlin values. Every native reply goes through
 * ApiResponseParser.requireSuccess before any field is read from it. activate is where the pickle
 * key is generated and packed into the SessionCredentials that the other methods consume.
 */
package com.belmeza.messenger.data

import com.belmeza.messenger.NativeBridge
import com.belmeza.messenger.SecureStore
import org.json.JSONArray

class MessengerRepository(
    private val databasePath: String
) {
    fun activate(invite: String, displayName: String): SessionCredentials {
        // A fresh random key per activation; it goes to native code and is also kept in the
        // returned credentials so later receive calls pass the same key.
        val pickleKey = SecureStore.randomKeyHex()
        val response = ApiResponseParser.requireSuccess(
            NativeBridge.activate(databasePath, invite, displayName, pickleKey)
        )
        return SessionCredentials(
            accessToken = response.getString("access_token"),
            deviceId = response.getString("device_id"),
            pickleKey = pickleKey,
            displayName = displayName
        )
    }

    fun sync(credentials: SessionCredentials, historyLimit: Int): MessengerSyncResult {
        // Unlike activate and loadCached, this call is routed through the locked companion helper.
        val response = ApiResponseParser.requireSuccess(
            receive(
                databasePath,
                credentials.accessToken,
                credentials.deviceId,
                credentials.pickleKey,
                historyLimit
            )
        )
        // hasMore uses optBoolean, so a missing has_more field reads as false, while a missing
        // conversations array makes getJSONArray throw.
        return MessengerSyncResult(
            conversations = response.getJSONArray("conversations"),
            hasMore = response.optBoolean("has_more")
        )
    }

    /**
     * Needs neither the access token nor the pickle key; only the device id goes with the path and
     * limit.
     */
    fun loadCached(credentials: SessionCredentials, historyLimit: Int): JSONArray =
        ApiResponseParser.requireSuccess(
            NativeBridge.loadCached(databasePath, credentials.deviceId, historyLimit)
        ).getJSONArray("conversations")

    /**
     * Pure value assembly with no native call; the result is the scope the search repository
     * methods take.
     */
    fun localSearchScope(credentials: SessionCredentials, conversationId: String): LocalSearchScope =
        LocalSearchScope(
            databasePath = databasePath,
            deviceId = credentials.deviceId,
            conversationId = conversationId
        )

    companion object {
        // Native receive calls are serialized across all repository instances.
        @Synchronized
        private fun receive(
            databasePath: String,
            accessToken: String,
            deviceId: String,
            pickleKey: String,
            historyLimit: Int
        ): String = NativeBridge.receive(
            databasePath,
            accessToken,
            deviceId,
            pickleKey,
            historyLimit
        )
    }
}
