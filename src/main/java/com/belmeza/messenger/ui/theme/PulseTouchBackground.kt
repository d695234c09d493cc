package com.belmeza.messenger.ui.theme

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable

/** A rounded fill in [pressedColor] whose press or focus shows a ripple in [focusedColor]. */
fun pulseTouchBackground(pressedColor: Int, focusedColor: Int, cornerRadius: Int): Drawable {
    fun shape(fill: Int) = GradientDrawable().apply {
        setColor(fill)
        // "this." is needed because the parameter cornerRadius shadows the drawable's property.
        this.cornerRadius = cornerRadius.toFloat()
    }
    // The mask keeps the ripple inside the rounded shape even when the fill is transparent.
    return RippleDrawable(ColorStateList.valueOf(focusedColor), shape(pressedColor), shape(0xFFFFFFFF.toInt()))
}
