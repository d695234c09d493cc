/*
 * Stores bubble corner radii in start/end terms and converts them to a physical radius array for a
 * layout direction.
 */
package com.belmeza.messenger.ui.chat

data class BubbleCorners(
    val topStart: Float, val topEnd: Float, val bottomEnd: Float, val bottomStart: Float
) {
    fun physicalRadii(density: Float, rtl: Boolean): FloatArray {
        val logical = if (rtl) {
            floatArrayOf(topEnd, topStart, bottomStart, bottomEnd)
        } else {
            floatArrayOf(topStart, topEnd, bottomEnd, bottomStart)
        }
        // Each corner appears twice (x and y), scaled by density, ordered top-left, top-right,
        // bottom-right, bottom-left.
        return FloatArray(8) { index -> logical[index / 2] * density }
    }
}
