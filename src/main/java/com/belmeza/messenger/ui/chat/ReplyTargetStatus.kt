package com.belmeza.messenger.ui.chat

/** Outcome of one reply-target lookup. */
internal enum class ReplyTargetStatus { AVAILABLE, DELETED, UNAVAILABLE, PREPARING, ERROR }
