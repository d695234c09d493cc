/*
 * Records whether a bootstrap transport is usable, its label, and why not.
 */
package com.belmeza.messenger.history

data class BootstrapCapability(
    val available: Boolean,
    val label: String,
    val reason: String? = null,
)
