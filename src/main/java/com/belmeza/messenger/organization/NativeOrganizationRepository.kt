/*
 * Implements OrganizationRepository with native calls, each run on Dispatchers.IO with the scope's
 * database path, user id and device id. Every native call returns a JSON string, which decode
 * turns into an OrganizationState or throws as an OrganizationFailure. Staging sends the operation
 * id, the expected revision and the encoded document as one JSON request. Sync records the
 * returned server time in OrganizationMuteStore, and serverNow reads it back. Both steps are
 * skipped when no Context was given, and serverNow then returns null.
 */
package com.belmeza.messenger.organization

import android.content.Context
import com.belmeza.messenger.NativeBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NativeOrganizationRepository(context: Context? = null) : OrganizationRepository {
    /**
     * The application context is kept, not the caller's context; it is null when none is passed.
     */
    private val app = context?.applicationContext

    override suspend fun serverNow(scope: OrganizationScope): Long? = withContext(Dispatchers.IO) {
        app?.let { OrganizationMuteStore.serverNow(it, scope.deviceId) }
    }

    override suspend fun load(scope: OrganizationScope): OrganizationState = withContext(Dispatchers.IO) {
        decode(NativeBridge.loadOrganization(scope.databasePath, scope.userId, scope.deviceId))
    }

    override suspend fun stage(
        scope: OrganizationScope,
        operation: String,
        revision: Long,
        document: OrganizationDocument,
    ): OrganizationState = withContext(Dispatchers.IO) {
        val request = JSONObject()
            .put("operationId", operation)
            .put("expectedRevision", revision)
            .put("document", encodeDocument(document))
            .toString()
        decode(NativeBridge.stageOrganization(scope.databasePath, scope.userId, scope.deviceId, request))
    }

    override suspend fun discardRejected(scope: OrganizationScope, operation: String): OrganizationState =
        withContext(Dispatchers.IO) {
            decode(
                NativeBridge.discardRejectedOrganization(
                    scope.databasePath,
                    scope.userId,
                    scope.deviceId,
                    operation,
                ),
            )
        }

    override suspend fun sync(scope: OrganizationScope, token: String): OrganizationState =
        withContext(Dispatchers.IO) {
            val state = decode(NativeBridge.syncOrganization(scope.databasePath, scope.userId, scope.deviceId, token))
            // Recording happens only after decode succeeds, because a failed response throws
            // first.
            app?.let { OrganizationMuteStore.record(it, scope.deviceId, state.serverNowMs) }
            state
        }

    internal fun decode(raw: String?): OrganizationState {
        // A null response becomes STORAGE_ERROR; text that is not JSON makes the JSONObject
        // constructor throw.
        val response = JSONObject(raw ?: throw OrganizationFailure("STORAGE_ERROR"))
        // A missing "ok" counts as false, and a missing errorCode falls back to STORAGE_ERROR.
        if (!response.optBoolean("ok")) {
            throw OrganizationFailure(response.optString("errorCode", "STORAGE_ERROR"))
        }
        val state = response.getJSONObject("state")
        val snapshot = state.getJSONObject("snapshot")
        // state, snapshot and its fields are required; pending is optional, and without it
        // pendingId and pendingDocument are null.
        val pending = state.optJSONObject("pending")
        return OrganizationState(
            revision = snapshot.getLong("revision"),
            serverNowMs = snapshot.getLong("serverNowMs"),
            document = decodeDocument(snapshot.getJSONObject("document")),
            pendingId = pending?.getString("operationId"),
            pendingDocument = pending?.getJSONObject("document")?.let(::decodeDocument),
            rejected = state.optBoolean("rejected"),
        )
    }
}
