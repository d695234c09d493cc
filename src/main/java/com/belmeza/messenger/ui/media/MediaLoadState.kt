package com.belmeza.messenger.ui.media

import java.io.File

/** A gallery page's media: being loaded, loaded into [Ready.file], or failed with [Failed.error]. */
internal sealed interface MediaLoadState {
    data object Loading : MediaLoadState
    data class Ready(val file: File) : MediaLoadState
    data class Failed(val error: Throwable) : MediaLoadState
}
