/*
 * Network types wifi, mobile and roaming, plus an UNKNOWN value.
 */
package com.belmeza.messenger.ui.settings

enum class DownloadNetwork {
    WIFI,
    MOBILE,
    ROAMING,
    UNKNOWN,
}
