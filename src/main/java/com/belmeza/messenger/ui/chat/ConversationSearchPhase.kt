package com.belmeza.messenger.ui.chat

/**
 * Phases a conversation search moves through, from idle to a final outcome.
 */
internal enum class ConversationSearchPhase { IDLE, PREPARING, SCANNING, RESULTS, EMPTY, ERROR }
