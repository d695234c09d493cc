/*
 * The six phases of a message edit, from idle through saved or error.
 */
package com.belmeza.messenger.ui.chat

enum class MessageEditPhase { IDLE, LOADING, EDITING, SUBMITTING, SAVED, ERROR }
