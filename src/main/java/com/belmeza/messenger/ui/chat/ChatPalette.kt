/*
 * Holds the colour set that chat views read, with fixed light and dark instances.
 */
package com.belmeza.messenger.ui.chat

/** Value bundle of colours used by the chat views. */
data class ChatPalette(
    val incoming: Int,
    val outgoing: Int,
    val raised: Int,
    val text: Int,
    val secondaryText: Int,
    val incomingMetadata: Int,
    val outgoingMetadata: Int,
    val accent: Int,
    val onAccent: Int,
    val divider: Int,
    val danger: Int,
    val selected: Int,
) {
    /**
     * Colours are ARGB ints; literals above Int.MAX_VALUE are Long, hence toInt, while the
     * selected literal starts with 0x33 and fits in Int directly. The accent, onAccent and
     * selected values are the same in both themes.
     */
    companion object {
        // Bubbles, text and dividers follow PulsePalette's light and dark colours; outgoing bubbles
        // take its accentSoft.
        val light = ChatPalette(
            incoming = 0xFFFFFFFF.toInt(), outgoing = 0xFFDCEBFB.toInt(), raised = 0xFFEEF0F3.toInt(),
            text = 0xFF15181C.toInt(), secondaryText = 0xFF6E757C.toInt(),
            incomingMetadata = 0xFF6E757C.toInt(), outgoingMetadata = 0xFF4F7398.toInt(),
            accent = 0xFF3390EC.toInt(), onAccent = 0xFFFFFFFF.toInt(), divider = 0xFFDADDE1.toInt(),
            danger = 0xFFD32F2F.toInt(), selected = 0x333390EC,
        )
        val dark = ChatPalette(
            incoming = 0xFF22252A.toInt(), outgoing = 0xFF1D3550.toInt(), raised = 0xFF2C3036.toInt(),
            text = 0xFFF1F3F5.toInt(), secondaryText = 0xFF9BA1A8.toInt(),
            incomingMetadata = 0xFF9BA1A8.toInt(), outgoingMetadata = 0xFF8FB0D3.toInt(),
            accent = 0xFF3390EC.toInt(), onAccent = 0xFFFFFFFF.toInt(), divider = 0xFF30343A.toInt(),
            danger = 0xFFFF6B6B.toInt(), selected = 0x333390EC,
        )
    }
}
