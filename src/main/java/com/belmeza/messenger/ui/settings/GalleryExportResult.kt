/*
 * Export outcomes; the transaction produces SAVED, ALREADY_SAVED, DENIED or FAILED.
 */
package com.belmeza.messenger.ui.settings

enum class GalleryExportResult { SAVED, ALREADY_SAVED, SKIPPED, UNSUPPORTED, DENIED, FAILED }
