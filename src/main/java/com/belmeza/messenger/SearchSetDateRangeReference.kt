/*
 * Callable reference to LocalConversationSearchModel.setDateRange. Its function type accepts null,
 * and invoke passes the range through unchanged, null included, after casting the stored receiver
 * to the model.
 */
package com.belmeza.messenger

import com.belmeza.messenger.data.LocalSearchDateRange
import com.belmeza.messenger.ui.chat.LocalConversationSearchModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchSetDateRangeReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        LocalConversationSearchModel::class.java,
        "setDateRange",
        "setDateRange(Lcom/belmeza/messenger/data/LocalSearchDateRange;)V",
        0
    ), Function1<LocalSearchDateRange?, Any?> {
    override operator fun invoke(range: LocalSearchDateRange?) {
        (this.receiver as LocalConversationSearchModel).setDateRange(range)
    }
}
