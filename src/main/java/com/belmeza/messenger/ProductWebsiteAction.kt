/*
 * Forwards a no-argument call to the activity's openProductWebsite.
 */
package com.belmeza.messenger

internal class ProductWebsiteAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openProductWebsite()
}
