/*
 * Holds the display state of one chat message and builds it from a JSON object. fromJson works out
 * the deleted flag first, since it decides whether rich content is parsed and overrides every
 * other kind. The rich-content result then feeds the kind. The kind in turn gates the body and
 * reply fields. Delivery state is derived separately from the status flags and ownership. Missing
 * keys fall back to defaults instead of throwing.
 */
package com.belmeza.messenger.ui.chat

import com.belmeza.messenger.ui.richtext.RichMessageContent
import org.json.JSONObject

internal data class MessagePresentation(
    val id: String,
    val senderId: String,
    val own: Boolean,
    val createdAtMs: Long,
    val kind: MessageKind,
    val body: String,
    val edited: Boolean,
    val deleted: Boolean,
    val deliveryState: DeliveryState,
    val boundaryBefore: Boolean = false,
    val boundaryAfter: Boolean = false,
    val replyTargetId: String? = null,
    val replyPreview: String? = null,
    val attachmentCaption: String? = null,
    val attachmentCaptionEntities: String = "[]",
    val richContent: RichMessageContent? = null,
) {
    /**
     * True only for the six listed kinds when the message is not deleted, so CALL, SYSTEM,
     * UNSUPPORTED and DELETED are never ordinary. The set is rebuilt on every read.
     */
    val ordinary: Boolean
        get() =
            kind in setOf(
                MessageKind.TEXT,
                MessageKind.REPLY,
                MessageKind.VOICE,
                MessageKind.IMAGE,
                MessageKind.VIDEO,
                MessageKind.FILE,
            ) &&
                !deleted

    companion object {
        fun fromJson(message: JSONObject): MessagePresentation {
            // optBoolean gives false when the key is absent.
            val own = message.optBoolean("own")
            val contentKind = message.optString("content_kind", "text")
            val attachmentMime = message.optString("attachment_mime")
            // Either a deleted flag or a "deleted" content kind marks the message deleted.
            val deleted = message.optBoolean("deleted") || contentKind == "deleted"
            val rich =
                if (contentKind == "rich_text" && !deleted) {
                    // A missing rich_content object makes getJSONObject throw, and a failed parse
                    // also throws. Both end as null here, which turns the kind into UNSUPPORTED
                    // below.
                    runCatching {
                        RichMessageContent.parse(message.getJSONObject("rich_content").toString())
                    }.getOrNull()
                } else {
                    null
                }
            // Order matters: deleted wins over everything, so "voice" with deleted true gives
            // DELETED. Any content kind not matched here, such as "notice", becomes SYSTEM.
            val kind =
                when {
                    deleted -> MessageKind.DELETED
                    contentKind == "unsupported" -> MessageKind.UNSUPPORTED
                    contentKind == "rich_text" && rich == null -> MessageKind.UNSUPPORTED
                    contentKind == "rich_text" -> MessageKind.TEXT
                    contentKind == "reply" -> MessageKind.REPLY
                    contentKind == "voice" -> MessageKind.VOICE
                    // Any kind with the call_ prefix maps to CALL, whatever follows it.
                    contentKind.startsWith("call_") -> MessageKind.CALL
                    // A missing mime gives an empty string and falls through to FILE.
                    contentKind == "attachment" && attachmentMime.startsWith("image/") -> MessageKind.IMAGE
                    contentKind ==
                        "attachment" &&
                        attachmentMime.startsWith("video/") -> MessageKind.VIDEO
                    contentKind == "attachment" -> MessageKind.FILE
                    contentKind == "text" -> MessageKind.TEXT
                    else -> MessageKind.SYSTEM
                }
            // failed and pending are checked before ownership, so they apply to incoming messages
            // too. For own messages, read wins over delivered: read and delivered both true gives
            // READ.
            val state =
                when {
                    message.optBoolean("failed") -> DeliveryState.FAILED
                    message.optBoolean("pending") -> DeliveryState.PENDING
                    !own -> DeliveryState.NONE
                    message.optBoolean("read") -> DeliveryState.READ
                    message.optBoolean("delivered") -> DeliveryState.DELIVERED
                    else -> DeliveryState.SENT
                }
            // The sender falls back from sender_device_id to sender_id. Failing both, it uses
            // "self" for own messages and the message id otherwise. UNSUPPORTED messages lose
            // their body and reply fields. A blank reply value or the text "null" is stored as
            // null.
            return MessagePresentation(
                id = message.optString("id"),
                senderId = message.optString("sender_device_id").ifBlank { message.optString("sender_id") }.ifBlank { if (own) "self" else message.optString("id") },
                own = own,
                createdAtMs = message.optLong("created_at_ms"),
                kind = kind,
                body = if (kind == MessageKind.UNSUPPORTED) "" else message.optString("body"),
                edited = message.optBoolean("edited"),
                deleted = deleted,
                deliveryState = state,
                boundaryBefore = message.optBoolean("boundary_before"),
                boundaryAfter = message.optBoolean("boundary_after"),
                replyTargetId = message.optString("reply_target_id").takeIf { kind != MessageKind.UNSUPPORTED && it.isNotBlank() && it != "null" },
                replyPreview = message.optString("reply_preview").takeIf { kind != MessageKind.UNSUPPORTED && it.isNotBlank() && it != "null" },
                attachmentCaption =
                    if (contentKind == "attachment" && !deleted) {
                        // An empty caption or the literal text "null" counts as no caption.
                        message.optString("attachment_caption").takeIf { it != "null" && it.isNotEmpty() }
                    } else {
                        // Captions are kept only for attachments that are not deleted.
                        null
                    },
                attachmentCaptionEntities = message.optJSONArray("attachment_caption_entities")?.toString() ?: "[]",
                richContent = rich,
            )
        }
    }
}
