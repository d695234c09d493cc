package com.belmeza.messenger.ui.theme

/**
 * The chat wallpaper: its kind ("default", "pattern", "color" or "photo"), the colour of a pattern,
 * a plain colour or a photo's tint, the id of an imported photo, the intensity (0..100), and
 * whether a photo is blurred and the wallpaper moves.
 */
data class WallpaperChoice(
    val kind: String = "default",
    val color: Int = 0xFF385362.toInt(),
    val photo: String = "",
    val intensity: Int = 35,
    val blur: Boolean = false,
    val motion: Boolean = false,
) {
    /** A known kind (else the default), the intensity within 0..100, and a photo id that names no other file. */
    fun bounded() = copy(
        kind = kind.takeIf { it in KINDS } ?: "default",
        photo = photo.takeIf { it.matches(PHOTO_ID) }.orEmpty(),
        intensity = intensity.coerceIn(0, 100),
    )

    companion object {
        // bounded() turns any kind not listed here into "default".
        val KINDS = listOf("default", "pattern", "color", "photo")
        // Only hex digits and hyphens, 1 to 64 characters. No slash or dot can pass, and an empty
        // id fails and becomes "".
        private val PHOTO_ID = Regex("[0-9a-fA-F-]{1,64}")
    }
}
