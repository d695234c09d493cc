package com.belmeza.messenger.organization

data class OrganizationMutePolicy(
    val deadlines: Map<String, Long>,
    val serverNowMs: Long?,
) {
    // Without a known server time, any recorded deadline counts as still muted.
    fun suppress(conversationId: String): Boolean =
        deadlines[conversationId]?.let { deadline -> serverNowMs == null || deadline > serverNowMs } == true
}
