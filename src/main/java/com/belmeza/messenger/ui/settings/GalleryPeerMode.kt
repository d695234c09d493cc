/*
 * INHERIT follows the category flag; SAVE and SKIP override it.
 */
package com.belmeza.messenger.ui.settings

enum class GalleryPeerMode { INHERIT, SAVE, SKIP }
