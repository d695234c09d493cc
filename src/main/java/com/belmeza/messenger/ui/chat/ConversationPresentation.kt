/*
 * Shared sizes: the composer corner radius in dp and the text line height in sp.
 */
package com.belmeza.messenger.ui.chat

internal object ConversationPresentation {
    const val COMPOSER_RADIUS_DP = 26
    const val TEXT_LINE_HEIGHT_SP = 22f
}
