package com.belmeza.messenger.ui.theme

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable

/** A rounded fill in [color] whose press shows a ripple in [pressedColor]. */
fun pulseTouchBackground(color: Int, pressedColor: Int, radiusPx: Int): Drawable {
    fun shape(fill: Int) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = radiusPx.toFloat()
    }
    // The mask keeps the ripple inside the rounded shape even when the fill is transparent.
    return RippleDrawable(ColorStateList.valueOf(pressedColor), shape(color), shape(0xFFFFFFFF.toInt()))
}
