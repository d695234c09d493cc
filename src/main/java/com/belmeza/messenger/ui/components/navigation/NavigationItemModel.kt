/*
 * Pairs a top-level destination with the string and drawable resource IDs used to label and draw
 * it.
 */
package com.belmeza.messenger.ui.components.navigation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.belmeza.messenger.ui.navigation.TopLevelDestination

data class NavigationItemModel(
    val destination: TopLevelDestination,
    @StringRes val labelRes: Int,
    @DrawableRes val iconRes: Int,
)
