/*
 * Screen state pairing optional organization data with a busy flag and an error message.
 */
package com.belmeza.messenger.organization

data class OrganizationUiState(
    val data: OrganizationState? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
