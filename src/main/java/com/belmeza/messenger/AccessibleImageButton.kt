/*
 * An ImageButton whose performClick runs the normal click handling and then returns true whatever
 * the superclass returned.
 */
package com.belmeza.messenger

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

class AccessibleImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageButton(context, attrs, defStyleAttr) {

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
