/*
 * One-argument callable reference to LocalConversationSearchModel.setAttachmentKind; invoke casts
 * the stored receiver and forwards the chosen kind. A receiver of any other type fails with
 * ClassCastException when invoked.
 */
package com.belmeza.messenger

import com.belmeza.messenger.data.LocalSearchAttachmentKind
import com.belmeza.messenger.ui.chat.LocalConversationSearchModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchSetAttachmentKindReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        LocalConversationSearchModel::class.java,
        "setAttachmentKind",
        "setAttachmentKind(Lcom/belmeza/messenger/data/LocalSearchAttachmentKind;)V",
        0
    ), Function1<LocalSearchAttachmentKind, Any?> {
    override operator fun invoke(kind: LocalSearchAttachmentKind) {
        (this.receiver as LocalConversationSearchModel).setAttachmentKind(kind)
    }
}
