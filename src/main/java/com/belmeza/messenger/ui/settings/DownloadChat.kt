/*
 * Chat kinds direct, group and channel, plus an UNKNOWN value.
 */
package com.belmeza.messenger.ui.settings

enum class DownloadChat {
    DIRECT,
    GROUP,
    CHANNEL,
    UNKNOWN,
}
