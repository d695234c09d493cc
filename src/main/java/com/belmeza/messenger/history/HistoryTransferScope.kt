/*
 * Identifies account storage by database path, device id and pickle key.
 */
package com.belmeza.messenger.history

/** Exact account storage tuple. */
class HistoryTransferScope(
    val databasePath: String,
    val deviceId: String,
    val pickleKey: String,
) {
    /**
     * Needed because equals is not overridden, so == between scopes compares identity.
     */
    fun matches(other: HistoryTransferScope): Boolean =
        databasePath == other.databasePath &&
            deviceId == other.deviceId &&
            pickleKey == other.pickleKey

    override fun toString(): String = "HistoryTransferScope(redacted)"
}
