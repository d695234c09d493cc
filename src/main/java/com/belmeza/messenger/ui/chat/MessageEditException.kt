/*
 * An IllegalStateException that carries a MessageEditError and uses code.name as its message.
 */
package com.belmeza.messenger.ui.chat

class MessageEditException(val code: MessageEditError) : IllegalStateException(code.name)
