/*
 * Names a position within a group: alone, first, middle or last.
 */
package com.belmeza.messenger.ui.chat

enum class GroupPosition { SINGLE, FIRST, MIDDLE, LAST }
