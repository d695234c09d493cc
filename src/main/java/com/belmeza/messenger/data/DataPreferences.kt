/*
 * Media auto-download, mobile data and animation toggles, saved together by AppPreferences.
 */
package com.belmeza.messenger.data

data class DataPreferences(
    val autoDownloadImages: Boolean,
    val autoDownloadVideo: Boolean,
    val autoDownloadAudio: Boolean,
    val useMobileData: Boolean,
    val animations: Boolean
)
