/*
 * Suspends while collecting the owner's state, passing each update to a collector bound to this
 * activity, device and owner.
 */
package com.belmeza.messenger

import com.belmeza.messenger.organization.OrganizationOwner

internal suspend fun collectOrganizationState(
    owner: OrganizationOwner,
    activity: MainActivity,
    device: String,
) {
    owner.state.collect(OrganizationStateCollector(activity, device, owner))
}
