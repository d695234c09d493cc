/*
 * Holds a revisioned organization document, optionally alongside a pending document and its id.
 */
package com.belmeza.messenger.organization

data class OrganizationState(
    val revision: Long,
    val serverNowMs: Long,
    val document: OrganizationDocument,
    val pendingId: String?,
    val pendingDocument: OrganizationDocument?,
    val rejected: Boolean = false,
) {
    /**
     * A non-null pending document takes precedence over document.
     */
    val visible: OrganizationDocument get() = pendingDocument ?: document
}
