/*
 * Wraps NativeBridge.Companion.downloadAttachmentToFile as a seven-argument function object, so
 * the native download can be passed around and invoked like a lambda. The name and JVM signature
 * strings identify the target for reflection and reference equality. The invoke method casts the
 * stored receiver to the companion, forwards all seven strings in order and unchanged, and returns
 * the native call's string result.
 */
package com.belmeza.messenger

import kotlin.jvm.functions.Function7
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DownloadAttachmentToFileReference(receiver: Any) :
    FunctionReferenceImpl(
        7,
        receiver,
        NativeBridge.Companion::class.java,
        "downloadAttachmentToFile",
        "downloadAttachmentToFile(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
        0
    ), Function7<String, String, String, String, String, String, String, Any?> {
    override operator fun invoke(
        databasePath: String,
        accessToken: String,
        deviceId: String,
        pickleKeyHex: String,
        conversationId: String,
        clientEventId: String,
        destinationPath: String
    ): String {
        return (this.receiver as NativeBridge.Companion).downloadAttachmentToFile(
            databasePath,
            accessToken,
            deviceId,
            pickleKeyHex,
            conversationId,
            clientEventId,
            destinationPath
        )
    }
}
