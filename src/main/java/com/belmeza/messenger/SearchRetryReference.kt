/*
 * Callable reference to LocalConversationSearchModel.retry; invoking it casts the stored receiver
 * to the model and calls retry with no arguments.
 */
package com.belmeza.messenger

import com.belmeza.messenger.ui.chat.LocalConversationSearchModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchRetryReference(receiver: Any) :
    FunctionReferenceImpl(
        0, receiver, LocalConversationSearchModel::class.java, "retry",
        "retry()V", 0
    ), Function0<Any?> {
    override operator fun invoke() {
        (this.receiver as LocalConversationSearchModel).retry()
    }
}
