package com.belmeza.messenger.ui.theme

/** ARGB colours of the app's light and dark palettes, for Compose and View screens alike. */
data class PulsePalette(
    val background: Int,
    val panel: Int,
    val surface: Int,
    val text: Int,
    val muted: Int,
    val border: Int,
    val accentSoft: Int,
    val warning: Int,
    val onWarning: Int,
    val warningContainer: Int,
    val onWarningContainer: Int,
    val danger: Int,
    val onDanger: Int,
    val dangerContainer: Int,
    val onDangerContainer: Int,
) {
    /**
     * Hex literals above 0x7FFFFFFF are Long in Kotlin. toInt() keeps the bits, so these opaque
     * colours are negative Ints, as Android colour APIs take them.
     */
    companion object {
        // background, panel, text and muted are R.color's pulse_*_light / pulse_*_dark.
        val light = PulsePalette(
            background = 0xFFF4F5F7.toInt(), panel = 0xFFFFFFFF.toInt(), surface = 0xFFEEF0F3.toInt(),
            text = 0xFF15181C.toInt(), muted = 0xFF6E757C.toInt(), border = 0xFFDADDE1.toInt(), accentSoft = 0xFFDCEBFB.toInt(),
            warning = 0xFFB26A00.toInt(), onWarning = 0xFFFFFFFF.toInt(), warningContainer = 0xFFFFF1D6.toInt(), onWarningContainer = 0xFF4A2C00.toInt(),
            danger = 0xFFD32F2F.toInt(), onDanger = 0xFFFFFFFF.toInt(), dangerContainer = 0xFFFDE2E2.toInt(), onDangerContainer = 0xFF5F1111.toInt(),
        )
        /**
         * Every field of light has a value here too; add new colours to both palettes.
         */
        val dark = PulsePalette(
            background = 0xFF0E1013.toInt(), panel = 0xFF17191D.toInt(), surface = 0xFF22252A.toInt(),
            text = 0xFFF1F3F5.toInt(), muted = 0xFF9BA1A8.toInt(), border = 0xFF30343A.toInt(), accentSoft = 0xFF1D3550.toInt(),
            warning = 0xFFF0B44C.toInt(), onWarning = 0xFF2A1A00.toInt(), warningContainer = 0xFF4A3410.toInt(), onWarningContainer = 0xFFFFE3B0.toInt(),
            danger = 0xFFFF6B6B.toInt(), onDanger = 0xFF3A0000.toInt(), dangerContainer = 0xFF5A1E1E.toInt(), onDangerContainer = 0xFFFFD9D9.toInt(),
        )
    }
}
