/*
 * Paints a wallpaper: an opaque fill over the bounds, then a grid of small faint dots of radius
 * density, starting 25 units times density in from the top-left and repeating every 34 units times
 * density on both axes. setAlpha and setColorFilter apply to both paints and redraw.
 */
package com.belmeza.messenger.ui.chat

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class ChatWallpaper(
    private val density: Float,
    background: Int,
    dots: Int
) : Drawable() {

    private val base = Paint().apply { color = background }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = dots
        alpha = 20
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(bounds, base)
        // Dots only cover the area left of and above the right and bottom edges, so a bounds
        // narrower than 25 times density gets no dots at all.
        var x = bounds.left + 25f * density
        while (x < bounds.right) {
            var y = bounds.top + 25f * density
            while (y < bounds.bottom) {
                canvas.drawCircle(x, y, density, dot)
                y += 34f * density
            }
            x += 34f * density
        }
    }

    override fun setAlpha(alpha: Int) {
        base.alpha = alpha
        // Keeps the dot alpha in proportion to its base alpha of 20, with integer division: 255
        // gives 20, 128 gives 2560 / 255 = 10.
        dot.alpha = alpha * 20 / 255
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        base.colorFilter = colorFilter
        dot.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Drawable opacity is no longer used")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
