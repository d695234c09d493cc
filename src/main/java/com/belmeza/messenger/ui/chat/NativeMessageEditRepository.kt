/*
 * Implements message editing through NativeBridge calls that return JSON strings, and each reply
 * is decoded by response. load and loadVersioned read the editable text, and the versioned form
 * also reads the revision, caption flag and entities. submit picks one of three native edit calls,
 * depending on whether the draft is a caption and whether it carries a base revision. Inside
 * response every failure becomes a MessageEditException: a wrong protocol version or a linkage
 * failure maps to ABI_UNAVAILABLE, a reported errorCode to the matching entry, and anything else
 * to STORAGE_ERROR.
 */
package com.belmeza.messenger.ui.chat

import com.belmeza.messenger.NativeBridge
import com.belmeza.messenger.data.SessionCredentials
import org.json.JSONObject

internal class NativeMessageEditRepository : MessageEditRepository {
    override fun load(scope: MessageEditScope, eventId: String): String = response {
        NativeBridge.loadEditableMessage(
            scope.databasePath,
            scope.deviceId,
            scope.conversationId,
            eventId
        )
    }.getString("text")

    override fun loadVersioned(scope: MessageEditScope, eventId: String): MessageEditOriginal {
        val json = response {
            NativeBridge.loadEditableMessage(
                scope.databasePath,
                scope.deviceId,
                scope.conversationId,
                eventId,
            )
        }
        // Text and revision are required; caption defaults to false and entities to an empty JSON
        // array when absent.
        return MessageEditOriginal(
            text = json.getString("text"),
            revision = json.getString("revision"),
            caption = json.optBoolean("caption"),
            entitiesJson = json.optJSONArray("entities")?.toString() ?: "[]",
        )
    }

    override fun submit(scope: MessageEditScope, draft: MessageEditDraft, credentials: SessionCredentials) {
        // Editing is refused when the credentials belong to a different device than the scope.
        if (scope.deviceId != credentials.deviceId) {
            throw MessageEditException(MessageEditError.ACCOUNT_MISMATCH)
        }
        val json = response {
            // Caption edits need a base revision; without one, EDIT_CONFLICT is thrown inside the
            // block and response rethrows it unchanged.
            if (draft.caption) {
                NativeBridge.editCaptionConditionally(
                    scope.databasePath,
                    scope.deviceId,
                    scope.conversationId,
                    draft.eventId,
                    draft.text,
                    draft.entitiesJson,
                    draft.operationId,
                    draft.baseRevision
                        ?: throw MessageEditException(MessageEditError.EDIT_CONFLICT),
                )
            } else if (draft.baseRevision == null) {
                // Without a revision, a text edit is only accepted as confirmation of an earlier
                // attempt, and a draft that was never attempted counts as a conflict.
                if (!draft.attempted) throw MessageEditException(MessageEditError.EDIT_CONFLICT)
                NativeBridge.confirmLegacyEditReceipt(
                    scope.databasePath,
                    scope.deviceId,
                    scope.conversationId,
                    draft.eventId,
                    draft.text,
                    draft.operationId,
                )
            } else {
                // The conditional text edit also passes the session's access token and pickle key.
                NativeBridge.editTextConditionally(
                    scope.databasePath,
                    credentials.accessToken,
                    scope.deviceId,
                    credentials.pickleKey,
                    scope.conversationId,
                    draft.eventId,
                    draft.text,
                    draft.operationId,
                    draft.baseRevision
                        ?: throw MessageEditException(MessageEditError.EDIT_CONFLICT),
                )
            }
        }
        // Success requires accepted to be true and the echoed event_id to equal the draft's
        // operationId; anything else is reported as STORAGE_ERROR.
        if (!json.optBoolean("accepted") || json.optString("event_id") != draft.operationId) {
            throw MessageEditException(MessageEditError.STORAGE_ERROR)
        }
    }

    private fun response(block: () -> String): JSONObject = try {
        val json = JSONObject(block())
        // The version must be exactly 1; a missing version reads as 0 and fails.
        if (json.optInt("version") != 1) {
            throw MessageEditException(MessageEditError.ABI_UNAVAILABLE)
        }
        if (json.optBoolean("ok")) {
            json
        } else {
            throw MessageEditException(
                MessageEditError.entries.firstOrNull {
                    it.name == json.optString("errorCode")
                } ?: MessageEditError.STORAGE_ERROR
            )
        }
    } catch (error: MessageEditException) {
        // Rethrown first so the generic Exception clause below does not turn these into
        // STORAGE_ERROR.
        throw error
    } catch (error: LinkageError) {
        // A LinkageError, such as UnsatisfiedLinkError when the native function cannot be bound,
        // means the native side is unusable.
        throw MessageEditException(MessageEditError.ABI_UNAVAILABLE)
    } catch (error: Exception) {
        // Covers a native result that is not valid JSON and any other exception from the block.
        throw MessageEditException(MessageEditError.STORAGE_ERROR)
    }
}
