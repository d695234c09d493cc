/*
 * Callable reference to LocalConversationSearchModel.setQuery; invoke casts the stored receiver to
 * the model and forwards the query string as given.
 */
package com.belmeza.messenger

import com.belmeza.messenger.ui.chat.LocalConversationSearchModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchSetQueryReference(receiver: Any) :
    FunctionReferenceImpl(
        1, receiver, LocalConversationSearchModel::class.java, "setQuery",
        "setQuery(Ljava/lang/String;)V", 0
    ), Function1<String, Any?> {
    override operator fun invoke(query: String) {
        (this.receiver as LocalConversationSearchModel).setQuery(query)
    }
}
