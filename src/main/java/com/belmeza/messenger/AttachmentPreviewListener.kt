/*
 * Ties the release of media cache leases to the outcome of an image load. Each finishing callback
 * closes only the lease given for that outcome, and a failed load is also logged with its
 * throwable.
 */
package com.belmeza.messenger

import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import com.belmeza.messenger.diagnostics.AppLog
import com.belmeza.messenger.ui.settings.cache.MediaCacheLease

class AttachmentPreviewListener(
    private val cancelLease: MediaCacheLease?,
    private val errorLease: MediaCacheLease?,
    private val successLease: MediaCacheLease?,
) : ImageRequest.Listener {
    /**
     * Starting a load needs no cleanup. A null lease for any outcome means nothing is released for
     * that outcome.
     */
    override fun onStart(request: ImageRequest) = Unit

    override fun onCancel(request: ImageRequest) {
        cancelLease?.close()
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        errorLease?.close()
        AppLog.warn(
            "attachment.thumbnail",
            "Inline attachment preview failed",
            result.throwable,
        )
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        successLease?.close()
    }
}
