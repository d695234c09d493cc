/*
 * Draws a chat wallpaper as an Android Drawable. It first fills a solid base color, then draws
 * either a scaled photo under a tinted overlay or a grid of small white dots. Setting offset
 * redraws the drawable with the photo or dots shifted sideways, so callers drive the parallax
 * through that one property.
 */
package com.belmeza.messenger.ui.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class CustomWallpaperDrawable(
    private val choice: WallpaperChoice,
    private val bitmap: Bitmap?,
    private val fallback: Int,
    private val density: Float,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    var offset = 0f
        set(value) {
            field = value
            invalidateSelf()
        }

    override fun draw(canvas: Canvas) {
        // The base is fallback for the "default" kind and for a "photo" whose bitmap is null, and
        // choice.color otherwise; alpha is then forced to 255 so this fill is opaque whatever
        // alpha the color carried.
        paint.color = if (choice.kind == "default" || (choice.kind == "photo" && bitmap == null)) fallback else choice.color
        paint.alpha = 255
        canvas.drawRect(bounds, paint)
        // Horizontal parallax shift driven by offset
        val motion = offset * 10f * density
        if (choice.kind == "photo" && bitmap != null) {
            // Slightly oversized so the shift never exposes the edges
            val scale = maxOf(
                bounds.width().toFloat() / bitmap.width,
                bounds.height().toFloat() / bitmap.height,
            ) * 1.08f
            val width = bitmap.width * scale
            val height = bitmap.height * scale
            val left = bounds.exactCenterX() - width / 2f + motion
            val top = bounds.exactCenterY() - height / 2f
            canvas.drawBitmap(bitmap, null, RectF(left, top, left + width, top + height), paint)
            paint.color = choice.color
            // Intensity is a percentage, so 50 gives alpha 127 (50 * 255 / 100 in integer math);
            // the return skips the dot pattern.
            paint.alpha = choice.intensity * 255 / 100
            canvas.drawRect(bounds, paint)
            return
        }
        if (choice.kind == "pattern" || choice.kind == "default") {
            paint.color = Color.WHITE
            // The "default" kind uses a fixed faint alpha of 18, while "pattern" maps intensity
            // 0..100 onto 0..160, so 50 gives 80.
            paint.alpha = if (choice.kind == "default") 18 else choice.intensity * 160 / 100
            // Columns start one 34 dp step left of the bounds and run one step past the right
            // edge, so a shifted grid still reaches both edges; rows start half a step down.
            var x = bounds.left - 34f * density + motion
            while (x < bounds.right + 34f * density) {
                var y = bounds.top + 17f * density
                while (y < bounds.bottom) {
                    canvas.drawCircle(x, y, 1.5f * density, paint)
                    y += 34f * density
                }
                x += 34f * density
            }
        }
    }

    override fun setAlpha(alpha: Int) = Unit

    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    @Deprecated("Drawable opacity is no longer used")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
