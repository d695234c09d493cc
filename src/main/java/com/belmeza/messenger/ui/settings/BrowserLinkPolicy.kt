/*
 * Accepts a link only if it is http or https with a non-blank host, no user-info part and no
 * control characters.
 */
package com.belmeza.messenger.ui.settings

import java.net.URI

object BrowserLinkPolicy {

    fun isAllowed(value: String): Boolean =
        runCatching {
            val uri = URI(value)
            uri.scheme?.lowercase() in setOf("http", "https") &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                value.none(Char::isISOControl)
        }.getOrDefault(false)
}
