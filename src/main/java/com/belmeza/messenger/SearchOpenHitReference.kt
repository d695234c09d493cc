/*
 * One-argument callable reference to LocalConversationSearchModel.openHit, so a search hit handler
 * can be passed as a function; invoke casts the stored receiver and forwards the hit.
 */
package com.belmeza.messenger

import com.belmeza.messenger.data.LocalSearchHit
import com.belmeza.messenger.ui.chat.LocalConversationSearchModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchOpenHitReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        LocalConversationSearchModel::class.java,
        "openHit",
        "openHit(Lcom/belmeza/messenger/data/LocalSearchHit;)V",
        0
    ), Function1<LocalSearchHit, Any?> {
    override operator fun invoke(hit: LocalSearchHit) {
        (this.receiver as LocalConversationSearchModel).openHit(hit)
    }
}
