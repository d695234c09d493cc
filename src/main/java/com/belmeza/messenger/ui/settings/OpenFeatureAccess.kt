/*
 * Holds the capability string resources that OpenFeatureAccessSettings shows, one line per entry,
 * in list order.
 */
package com.belmeza.messenger.ui.settings

import com.belmeza.messenger.R

object OpenFeatureAccess {
    val capabilities = listOf(
        R.string.atlas_access_appearance,
        R.string.atlas_access_search,
        R.string.atlas_access_transfer
    )
}
