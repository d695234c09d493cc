/*
 * Unchecked error type for messenger API failures, carrying only a message.
 */
package com.belmeza.messenger.data

class MessengerApiException(message: String) : IllegalStateException(message)
