/*
 * Backend entry handle; pending entries are rewritten and then published.
 */
package com.belmeza.messenger.ui.settings

data class GalleryExportRecord(val id: String, val pending: Boolean)
