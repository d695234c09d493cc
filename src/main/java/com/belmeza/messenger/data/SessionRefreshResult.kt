/*
 * Refresh outcome: the credentials now in effect, and whether the tokens were rotated.
 */
package com.belmeza.messenger.data

data class SessionRefreshResult(
    val credentials: SessionCredentials,
    val rotated: Boolean,
)
