/*
 * A closed set of staging failures, each using a short reason code as its message and optionally
 * carrying the underlying cause.
 */
package com.belmeza.messenger.attachment

sealed class AttachmentStageException private constructor(
    reason: String,
    cause: Throwable? = null,
) : Exception(reason, cause) {
    class Empty : AttachmentStageException("empty")
    class TooLarge : AttachmentStageException("too_large")
    class AccessDenied(cause: Throwable? = null) : AttachmentStageException("access_denied", cause)
    class Unreadable(cause: Throwable? = null) : AttachmentStageException("unreadable", cause)
    class Storage(cause: Throwable? = null) : AttachmentStageException("storage", cause)
}
