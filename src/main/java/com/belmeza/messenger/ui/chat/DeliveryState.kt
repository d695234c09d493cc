/*
 * Lists six message delivery states, including a distinct failure state.
 */
package com.belmeza.messenger.ui.chat

internal enum class DeliveryState {
    NONE,
    PENDING,
    SENT,
    DELIVERED,
    READ,
    FAILED,
}
