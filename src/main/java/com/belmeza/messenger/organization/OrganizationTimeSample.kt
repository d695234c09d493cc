/*
 * Projects a recorded server time forward by the elapsed time since the sample, within one boot.
 */
package com.belmeza.messenger.organization

data class OrganizationTimeSample(
    val serverMs: Long,
    val elapsedMs: Long,
    val bootCount: Int,
) {
    fun now(elapsed: Long, boot: Int): Long? {
        if (bootCount < 0 || boot != bootCount || elapsed < elapsedMs || serverMs <= 0) return null
        // For example, serverMs 1000, elapsedMs 50 and elapsed 80 give 1030.
        return serverMs + (elapsed - elapsedMs)
    }
}
