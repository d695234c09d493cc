/*
 * Gives Kotlin access to the messenger's native library: each operation, from activation and
 * syncing to messaging, calls, device linking, history transfer and local search, is an external
 * function whose body lives in the loaded JNI library. No logic runs on the Kotlin side; arguments
 * cross the boundary as strings, numbers, booleans and byte arrays. Every function returns a
 * String except downloadVoice, downloadAttachment and the two call-frame functions, which return
 * byte arrays. Most calls take a database path, and many add an access token, a device id and a
 * hex pickle key.
 */
package com.belmeza.messenger

class NativeBridge private constructor() {
    companion object {
        /**
         * This runs when the companion is first initialized, before any of these functions can
         * execute, so the library is loaded once per process; if System.loadLibrary throws
         * UnsatisfiedLinkError, that initialization fails.
         */
        init {
            // The name is given bare, and the platform adds its own prefix and suffix to find the
            // shared library file.
            System.loadLibrary("messenger_android_jni")
        }

        /**
         * Takes the invite and display name with the database path and pickle key, but no access
         * token or device id, unlike the session calls that follow.
         */
        @JvmStatic
        external fun activate(databasePath: String, invite: String, displayName: String, pickleKeyHex: String): String

        /**
         * Receives only the refresh token, with no database path or device id, so its returned
         * String is the only result Kotlin gets from it.
         */
        @JvmStatic
        external fun refreshSession(refreshToken: String): String

        /**
         * sync and receive have identical parameter lists, including the Int historyLimit; any
         * difference between them lies on the native side.
         */
        @JvmStatic
        external fun sync(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, historyLimit: Int): String

        @JvmStatic
        external fun receive(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, historyLimit: Int): String

        @JvmStatic
        external fun flushOutgoing(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String): String

        /**
         * Of the organization calls, only syncOrganization takes an access token, and
         * resolveOrganizationAccount needs only the database path and device id.
         */
        @JvmStatic
        external fun loadOrganization(databasePath: String, userId: String, deviceId: String): String

        @JvmStatic
        external fun resolveOrganizationAccount(databasePath: String, deviceId: String): String

        /**
         * The mutation is passed as one pre-serialized string, and nothing here checks its shape.
         */
        @JvmStatic
        external fun stageOrganization(databasePath: String, userId: String, deviceId: String, mutationJson: String): String

        @JvmStatic
        external fun syncOrganization(databasePath: String, userId: String, deviceId: String, accessToken: String): String

        /**
         * Names the entry to drop by operationId, alongside the same userId and deviceId that
         * staging uses.
         */
        @JvmStatic
        external fun discardRejectedOrganization(databasePath: String, userId: String, deviceId: String, operationId: String): String

        /**
         * createDirect and createGroup take an access token but no device id or pickle key;
         * createGroup packs all member device ids into the single memberDeviceIds string.
         */
        @JvmStatic
        external fun createDirect(databasePath: String, accessToken: String, peerDeviceId: String, title: String): String

        @JvmStatic
        external fun createGroup(databasePath: String, accessToken: String, memberDeviceIds: String, title: String): String

        /**
         * The caller chooses clientEventId here; retryMessage, downloadVoice and both attachment
         * downloads take a parameter of the same name.
         */
        @JvmStatic
        external fun sendText(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, conversationId: String, clientEventId: String, text: String): String

        @JvmStatic
        external fun sendReply(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, conversationId: String, clientEventId: String, targetEventId: String, text: String): String

        /**
         * The recording crosses JNI whole as a WAV byte array, and its length is passed separately
         * as durationMs rather than derived here.
         */
        @JvmStatic
        external fun sendVoice(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, conversationId: String, clientEventId: String, wav: ByteArray, durationMs: Long): String

        @JvmStatic
        external fun downloadVoice(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, conversationId: String, clientEventId: String): ByteArray

        /**
         * The whole content and thumbnail travel as byte arrays, so both sit in heap memory for
         * the call. sendAttachmentFile instead passes a filePath for the main content but keeps
         * the thumbnail as bytes.
         */
        @JvmStatic
        external fun sendAttachment(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, conversationId: String, clientEventId: String, fileName: String, mime: String, bytes: ByteArray, thumbnailMime: String, thumbnailBytes: ByteArray): String

        @JvmStatic
        external fun sendAttachmentFile(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, conversationId: String, clientEventId: String, fileName: String, mime: String, filePath: String, thumbnailMime: String, thumbnailBytes: ByteArray): String

        /**
         * Returns the content as an in-memory byte array, whereas downloadAttachmentToFile takes a
         * destinationPath and returns a String.
         */
        @JvmStatic
        external fun downloadAttachment(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, conversationId: String, clientEventId: String): ByteArray

        @JvmStatic
        external fun downloadAttachmentToFile(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, conversationId: String, clientEventId: String, destinationPath: String): String

        /**
         * The call-frame functions take no database path, token or pickle key. offerJson, a device
         * id and the frame bytes are their only inputs, and only encryption takes the Long
         * sequence.
         */
        @JvmStatic
        external fun encryptCallFrame(offerJson: String, deviceId: String, sequence: Long, pcm: ByteArray): ByteArray

        @JvmStatic
        external fun decryptCallFrame(offerJson: String, senderDeviceId: String, frame: ByteArray): ByteArray

        /**
         * startCall addresses a conversationId, while sendCallControl addresses one peerDeviceId
         * and carries offerJson plus a free-form action string.
         */
        @JvmStatic
        external fun startCall(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, conversationId: String): String

        @JvmStatic
        external fun sendCallControl(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, peerDeviceId: String, offerJson: String, action: String): String

        /**
         * pendingNotifications and finishNotification take only the database path and device id;
         * finishNotification names one entry by eventId.
         */
        @JvmStatic
        external fun pendingNotifications(databasePath: String, deviceId: String): String

        @JvmStatic
        external fun finishNotification(databasePath: String, deviceId: String, eventId: String): String

        /**
         * Listing devices needs no pickle key, while removing the current device or revoking
         * another needs one; revokeAccountDevice names its target by targetDeviceId.
         */
        @JvmStatic
        external fun listAccountDevices(databasePath: String, accessToken: String, deviceId: String): String

        @JvmStatic
        external fun removeCurrentAccountDevice(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String): String

        @JvmStatic
        external fun revokeAccountDevice(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, targetDeviceId: String): String

        /**
         * begin, status, cancel and approve take an access token and device id. claimDeviceLink
         * and advanceTargetDeviceLink take neither and work from the database path, the pickle key
         * and a manual code or link id.
         */
        @JvmStatic
        external fun beginDeviceLink(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, name: String, platform: String): String

        @JvmStatic
        external fun deviceLinkStatus(databasePath: String, accessToken: String, deviceId: String, linkId: String): String

        @JvmStatic
        external fun cancelDeviceLink(databasePath: String, accessToken: String, deviceId: String, linkId: String): String

        @JvmStatic
        external fun approveDeviceLink(databasePath: String, accessToken: String, deviceId: String, pickleKeyHex: String, linkId: String, transcriptHash: String, targetPop: String): String

        @JvmStatic
        external fun claimDeviceLink(databasePath: String, pickleKeyHex: String, name: String, platform: String, manualCode: String): String

        /**
         * The approval decision arrives as the Boolean sasApproved.
         */
        @JvmStatic
        external fun advanceTargetDeviceLink(databasePath: String, pickleKeyHex: String, linkId: String, sasApproved: Boolean): String

        @JvmStatic
        external fun historyTransferCapability(databasePath: String, pickleKeyHex: String, deviceId: String): String

        /**
         * The export side takes a bindAddress and targetDeviceId; the import side takes a host, an
         * Int port and offerJson.
         */
        @JvmStatic
        external fun startHistoryExportServer(databasePath: String, pickleKeyHex: String, deviceId: String, targetDeviceId: String, bindAddress: String): String

        @JvmStatic
        external fun startHistoryImport(databasePath: String, pickleKeyHex: String, deviceId: String, host: String, port: Int, offerJson: String): String

        /**
         * These three take only a sessionId, with no database path or key, so they work on
         * whatever native session that id names.
         */
        @JvmStatic
        external fun confirmHistoryTransfer(sessionId: String, approved: Boolean): String

        @JvmStatic
        external fun historyTransferStatus(sessionId: String): String

        @JvmStatic
        external fun cancelHistoryTransfer(sessionId: String): String

        /**
         * Needs only the database path and conversation id, with no token or device id, as does
         * renameConversation with its title.
         */
        @JvmStatic
        external fun markConversationRead(databasePath: String, conversationId: String): String

        /**
         * Takes historyLimit like sync and receive, but no access token or pickle key.
         */
        @JvmStatic
        external fun loadCached(databasePath: String, deviceId: String, historyLimit: Int): String

        /**
         * Takes an anchor eventId, before and after as Int counts, expectedRevision as a Long and
         * a handle string.
         */
        @JvmStatic
        external fun loadLocalMessageWindow(
            databasePath: String,
            deviceId: String,
            conversationId: String,
            eventId: String,
            before: Int,
            after: Int,
            expectedRevision: Long,
            handle: String,
        ): String

        /**
         * The three begin variants differ only in how the query is narrowed: not at all, by a
         * filterJson string, or by two Long millisecond bounds. None takes a handle or cursor.
         */
        @JvmStatic
        external fun beginLocalConversationSearch(
            databasePath: String,
            deviceId: String,
            conversationId: String,
            query: String,
        ): String

        @JvmStatic
        external fun beginLocalConversationSearchFiltered(
            databasePath: String,
            deviceId: String,
            conversationId: String,
            query: String,
            filterJson: String,
        ): String

        /**
         * By their names, startInclusiveMs is included and endExclusiveMs excluded; both are
         * passed through unchanged.
         */
        @JvmStatic
        external fun beginLocalConversationSearchInRange(
            databasePath: String,
            deviceId: String,
            conversationId: String,
            query: String,
            startInclusiveMs: Long,
            endExclusiveMs: Long,
        ): String

        /**
         * Takes a handle, a cursor string and an Int limit, and the database path, device id and
         * conversation id are repeated on every call.
         */
        @JvmStatic
        external fun nextLocalConversationSearch(
            databasePath: String,
            deviceId: String,
            conversationId: String,
            handle: String,
            cursor: String,
            limit: Int,
        ): String

        /**
         * Takes the same handle as nextLocalConversationSearch, with the three ids repeated.
         */
        @JvmStatic
        external fun cancelLocalConversationSearch(databasePath: String, deviceId: String, conversationId: String, handle: String): String

        @JvmStatic
        external fun loadEditableMessage(databasePath: String, deviceId: String, conversationId: String, targetEventId: String): String

        /**
         * Same as sendReply plus a separate quote string.
         */
        @JvmStatic
        external fun sendQuotedReply(
            databasePath: String,
            accessToken: String,
            deviceId: String,
            pickleKeyHex: String,
            conversationId: String,
            clientEventId: String,
            targetEventId: String,
            text: String,
            quote: String,
        ): String

        /**
         * The key parameter here is named pickleKey and the revision is a String, while
         * loadLocalMessageWindow takes expectedRevision as a Long.
         */
        @JvmStatic
        external fun editTextConditionally(
            databasePath: String,
            accessToken: String,
            deviceId: String,
            pickleKey: String,
            conversationId: String,
            eventId: String,
            text: String,
            operationId: String,
            revision: String,
        ): String

        /**
         * Unlike editTextConditionally, this takes no access token or pickle key, and it adds an
         * entities string next to the text.
         */
        @JvmStatic
        external fun editCaptionConditionally(
            databasePath: String,
            deviceId: String,
            conversationId: String,
            eventId: String,
            text: String,
            entities: String,
            operationId: String,
            revision: String,
        ): String

        /**
         * Also takes no token; it names the edit by eventId and operationId and passes the text
         * again.
         */
        @JvmStatic
        external fun confirmLegacyEditReceipt(
            databasePath: String,
            deviceId: String,
            conversationId: String,
            eventId: String,
            text: String,
            operationId: String,
        ): String

        /**
         * The enqueue calls take no access token or key, only local ids and a contentJson string;
         * enqueueRichEdit also carries expectedRevision as a String.
         */
        @JvmStatic
        external fun enqueueRichMessage(
            databasePath: String,
            deviceId: String,
            conversationId: String,
            operationId: String,
            contentJson: String,
        ): String

        @JvmStatic
        external fun enqueueRichEdit(
            databasePath: String,
            deviceId: String,
            conversationId: String,
            targetEventId: String,
            operationId: String,
            contentJson: String,
            expectedRevision: String,
        ): String

        /**
         * Needs only the database path and clientEventId, with no device or conversation id.
         */
        @JvmStatic
        external fun retryMessage(databasePath: String, clientEventId: String): String

        @JvmStatic
        external fun replyTargetState(databasePath: String, deviceId: String, conversationId: String, eventId: String): String

        @JvmStatic
        external fun renameConversation(databasePath: String, conversationId: String, title: String): String

        /**
         * deleteMessage and editText each have a WithOperation counterpart that differs only by a
         * trailing operationId string.
         */
        @JvmStatic
        external fun deleteMessage(
            databasePath: String,
            accessToken: String,
            deviceId: String,
            pickleKeyHex: String,
            conversationId: String,
            targetEventId: String,
        ): String

        @JvmStatic
        external fun deleteMessageWithOperation(
            databasePath: String,
            accessToken: String,
            deviceId: String,
            pickleKeyHex: String,
            conversationId: String,
            targetEventId: String,
            operationId: String,
        ): String

        @JvmStatic
        external fun editText(
            databasePath: String,
            accessToken: String,
            deviceId: String,
            pickleKeyHex: String,
            conversationId: String,
            targetEventId: String,
            text: String,
        ): String

        @JvmStatic
        external fun editTextWithOperation(
            databasePath: String,
            accessToken: String,
            deviceId: String,
            pickleKeyHex: String,
            conversationId: String,
            targetEventId: String,
            text: String,
            operationId: String,
        ): String
    }
}
