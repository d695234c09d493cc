/*
 * Applies organization state updates to the activity, but only while the collector's device and
 * owner are still the activity's current ones. A non-null payload refreshes the visible document,
 * the badge clock, the compose revision, the filter and the conversation list, in that order.
 */
package com.belmeza.messenger

import com.belmeza.messenger.organization.OrganizationOwner
import com.belmeza.messenger.organization.OrganizationUiState
import kotlinx.coroutines.flow.FlowCollector

internal class OrganizationStateCollector(
    private val activity: MainActivity,
    private val device: String,
    private val owner: OrganizationOwner,
) : FlowCollector<OrganizationUiState> {
    override suspend fun emit(value: OrganizationUiState) {
        // Ignore updates from an owner that no longer belongs to the current device.
        if (
            activity.deviceId != device ||
            activity.organizationOwner !== owner
        ) {
            return
        }
        value.data?.let { data ->
            activity.organizationDocument = data.visible
            // The badge clock is fed only when the server time sample changes, so repeated states
            // with the same serverNowMs leave it untouched.
            if (data.serverNowMs != activity.badgeClockSample) {
                activity.badgeClockSample = data.serverNowMs
                activity.badgeClock.update(data.serverNowMs)
            }
            activity.composeRevision++
            activity.updateOrganizationFilter()
            activity.renderConversationList()
        }
        // Runs for every accepted update, including updates without data.
        activity.updateArchiveFeedback()
    }
}
