/*
 * Pairs a TopLevelDestination parent with a NavigationChrome value; as a data class, equality
 * compares both fields.
 */
package com.belmeza.messenger.ui.navigation

data class DestinationPresentation(
    val parent: TopLevelDestination,
    val chrome: NavigationChrome,
)
