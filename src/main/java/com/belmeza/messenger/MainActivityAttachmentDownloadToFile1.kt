package com.belmeza.messenger

import kotlin.jvm.functions.Function7
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference bound to a NativeBridge.Companion receiver; arity 7 and the JVM signature
 * must match downloadAttachmentToFile exactly.
 */
internal class MainActivityAttachmentDownloadToFile1(receiver: Any) :
    FunctionReferenceImpl(
        7,
        receiver,
        NativeBridge.Companion::class.java,
        "downloadAttachmentToFile",
        "downloadAttachmentToFile(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
        0
    ), Function7<String, String, String, String, String, String, String, Any?> {
    override operator fun invoke(
        p0: String,
        p1: String,
        p2: String,
        p3: String,
        p4: String,
        p5: String,
        p6: String
    ): String {
        // The receiver cast fails if this was built with anything other than
        // NativeBridge.Companion.
        return (this.receiver as NativeBridge.Companion).downloadAttachmentToFile(
            p0,
            p1,
            p2,
            p3,
            p4,
            p5,
            p6
        )
    }
}
