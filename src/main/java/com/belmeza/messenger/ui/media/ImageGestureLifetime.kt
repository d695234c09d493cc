/*
 * Mutable holder for an image gesture's attached flag and optional settle job.
 */
package com.belmeza.messenger.ui.media

import kotlinx.coroutines.Job

internal class ImageGestureLifetime(
    var attached: Boolean = true,
    var settle: Job? = null,
)
