/*
 * One staged upload; the store persists every field, keeping only the file's name.
 */
package com.belmeza.messenger.attachment

import java.io.File

data class StagedAttachment(
    val correlationId: String,
    val conversationId: String,
    val displayName: String,
    val mimeType: String,
    val file: File,
    val sizeBytes: Long,
)
