/*
 * Declares suspend operations that load, sync, stage and discard organization state for a scope.
 * serverNow defaults to null, so an implementation does not have to provide a server clock.
 */
package com.belmeza.messenger.organization

interface OrganizationRepository {
    suspend fun load(scope: OrganizationScope): OrganizationState
    suspend fun sync(scope: OrganizationScope, token: String): OrganizationState
    suspend fun stage(
        scope: OrganizationScope,
        operation: String,
        revision: Long,
        document: OrganizationDocument,
    ): OrganizationState

    suspend fun discardRejected(
        scope: OrganizationScope,
        operation: String,
    ): OrganizationState

    suspend fun serverNow(scope: OrganizationScope): Long? = null
}
