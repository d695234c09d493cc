/*
 * Holds the attachment-kind and sender-device filters and serializes them, with an optional date
 * range, into one JSON string.
 */
package com.belmeza.messenger.data

import java.util.UUID

import org.json.JSONObject

data class LocalSearchFilters(
    val kind: LocalSearchAttachmentKind = LocalSearchAttachmentKind.ALL,
    val senderDeviceId: String? = null
) {
    /**
     * The sender id must already be canonical lowercase UUID text, because it has to survive a
     * parse and toString round trip unchanged.
     */
    init { senderDeviceId?.let { require(UUID.fromString(it).toString() == it) } }
    val active: Boolean get() = kind != LocalSearchAttachmentKind.ALL || senderDeviceId != null

    fun encode(range: LocalSearchDateRange?): String = JSONObject().apply {
        put("kind", kind.wire)
        senderDeviceId?.let { put("senderDeviceId", it) }
        if (range != null) {
            put("startInclusiveMs", range.startInclusiveMs)
            put("endExclusiveMs", range.endExclusiveMs)
        }
    }.toString()

    /**
     * Shows only whether a sender is set, so the device id does not appear in the text.
     */
    override fun toString(): String =
        "LocalSearchFilters(kind=$kind,sender=${senderDeviceId != null})"
}
