/*
 * Holds an image's zoom scale and pan offset and updates them from pinch and pan input. transform
 * applies a zoom about a focus point plus a pan. constrained then clamps the result so scale stays
 * within 1..4 and the offset never lets the scaled image's edge pass into the view.
 */
package com.belmeza.messenger.ui.media

import kotlin.math.max

internal data class MediaImageTransform(
    val scale: Float = 1f,
    val x: Float = 0f,
    val y: Float = 0f
) {
    fun transform(
        zoom: Float, panX: Float, panY: Float, focusX: Float, focusY: Float,
        width: Float, height: Float, aspectRatio: Float
    ): MediaImageTransform {
        // A non-finite or nonpositive zoom returns this unchanged, pan included.
        if (!zoom.isFinite() || zoom <= 0f) return this
        val nextScale = (scale * zoom).coerceIn(1f, 4f)
        // Scaling about the focus keeps the point under the fingers fixed: with focus 100, x 0 and
        // ratio 2, x becomes 100 - 200 = -100.
        val ratio = nextScale / scale
        return copy(
            scale = nextScale,
            x = focusX - (focusX - x) * ratio + panX,
            y = focusY - (focusY - y) * ratio + panY
        ).constrained(width, height, aspectRatio)
    }

    fun constrained(width: Float, height: Float, aspectRatio: Float): MediaImageTransform {
        if (width <= 0f || height <= 0f || !aspectRatio.isFinite() || aspectRatio <= 0f) {
            return MediaImageTransform()
        }
        val value = scale.coerceIn(1f, 4f)
        // Fits the image inside the view: width 1000, height 1000 and aspect 2 give 1000x500. At
        // scale 2, maximumX is 500 and maximumY is 0.
        val fittedWidth = minOf(width, height * aspectRatio)
        val fittedHeight = fittedWidth / aspectRatio
        val maximumX = max(0f, (fittedWidth * value - width) / 2f)
        val maximumY = max(0f, (fittedHeight * value - height) / 2f)
        return MediaImageTransform(
            scale = value,
            x = x.coerceIn(-maximumX, maximumX),
            y = y.coerceIn(-maximumY, maximumY)
        )
    }
}
