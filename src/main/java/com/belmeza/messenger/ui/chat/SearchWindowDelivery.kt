package com.belmeza.messenger.ui.chat

import com.belmeza.messenger.data.LocalMessageWindow

/** Search window paired with the token it was delivered under. */
internal data class SearchWindowDelivery(
    val token: Long,
    val window: LocalMessageWindow,
)
