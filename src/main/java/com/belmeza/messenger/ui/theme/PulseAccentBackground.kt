/*
 * Builds a rounded accent-button background whose fill changes with the view's state.
 */
package com.belmeza.messenger.ui.theme

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable

fun pulseAccentBackground(radiusPx: Float) = StateListDrawable().apply {
    fun fill(color: Long) = GradientDrawable().apply {
        setColor(color.toInt())
        cornerRadius = radiusPx
    }
    // StateListDrawable uses the first state that matches, so disabled is checked before hover and
    // the empty set catches every other state.
    addState(intArrayOf(-android.R.attr.state_enabled), fill(0xFF3390EC))
    addState(intArrayOf(android.R.attr.state_hovered), fill(0xFF2785DA))
    addState(intArrayOf(), fill(0xFF3390EC))
}
