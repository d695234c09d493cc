/*
 * Pairs a top-level destination with a reselected flag, compared by value.
 */
package com.belmeza.messenger.ui.navigation

data class TopLevelSelection(
    val destination: TopLevelDestination,
    val reselected: Boolean,
)
