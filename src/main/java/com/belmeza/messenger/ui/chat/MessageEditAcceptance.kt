/*
 * Pairs a MessageEditScope with a numeric revision in one immutable value.
 */
package com.belmeza.messenger.ui.chat

internal data class MessageEditAcceptance(val scope: MessageEditScope, val revision: Long)
