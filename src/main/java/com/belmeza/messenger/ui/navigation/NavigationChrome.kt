/*
 * Enum with exactly two chrome kinds, TOP_LEVEL and DETAIL.
 */
package com.belmeza.messenger.ui.navigation

enum class NavigationChrome {
    TOP_LEVEL,
    DETAIL,
}
