package com.belmeza.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

/** Helpers for the legacy (plain View) screens, in every window, as a person would see them. */
object ViewFinder {
    /**
     * Draws every window once, as a device does each frame: Compose lays out the Views of its
     * AndroidView holders when it draws, which Robolectric does not do by itself. The window is
     * then invalidated, as a drawn frame leaves it, so that views which asked for the next frame
     * while undrawn (pre-draw callbacks) get it.
     */
    fun frame() {
        // Windows of zero width or height are skipped, since a bitmap cannot be created with a
        // zero dimension.
        ComposeFinder.windows().filter { it.width > 0 && it.height > 0 }.forEach {
            it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)))
            it.invalidate()
        }
    }

    /**
     * Depth first, parents before children, window by window. It draws first so views hosted by
     * Compose are laid out and present.
     */
    fun views(): List<View> {
        frame()
        val out = mutableListOf<View>()
        fun walk(view: View) {
            out += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        ComposeFinder.windows().forEach(::walk)
        return out
    }

    fun shown(): List<TextView> = views().filterIsInstance<TextView>().filter { it.isShown }

    fun shownTexts(): List<String> = shown().map { it.text.toString() }

    /**
     * The last match wins when a text appears twice, that is, the one reached last in walk order
     * or in a later window.
     */
    fun find(text: String): TextView? = shown().lastOrNull { it.text.toString() == text }

    fun waitFor(text: String) = ComposeFinder.waitFor("view '$text'") { find(text) != null }

    fun waitGone(text: String) = ComposeFinder.waitFor("no view '$text'") { find(text) == null }

    /** Clicks the view showing [text], or the nearest ancestor that listens for clicks. */
    fun click(text: String) {
        waitFor(text)
        var view: View = find(text)!!
        // Rows of a ListView take clicks through performItemClick, which a plain performClick on
        // the text would bypass.
        val item = generateSequence(view.parent) { it.parent }.filterIsInstance<ListView>().firstOrNull()
        if (item != null) {
            // The row is the ancestor that is a direct child of the ListView, the view
            // getPositionForView expects.
            val row = generateSequence(view) { it.parent as? View }.first { it.parent === item }
            item.performItemClick(row, item.getPositionForView(row), 0)
        } else {
            // If nothing up the chain is clickable, the root of the window gets the click.
            while (!view.isClickable && view.parent is View) view = view.parent as View
            view.performClick()
        }
        ComposeFinder.idle()
    }

    fun longClick(text: String) {
        waitFor(text)
        var view: View = find(text)!!
        while (!view.isLongClickable && view.parent is View) view = view.parent as View
        view.performLongClick()
        ComposeFinder.idle()
    }

    /** Clicks the shown view described as [description] (an image button). */
    fun clickDescribed(description: String) {
        // It waits first because the view may appear only after a later frame. It then clicks the
        // last match, as find does.
        ComposeFinder.waitFor("'$description'") { views().any { it.isShown && it.contentDescription?.toString() == description } }
        views().last { it.isShown && it.contentDescription?.toString() == description }.performClick()
        ComposeFinder.idle()
    }

    fun lastField(): EditText = views().filterIsInstance<EditText>().last { it.isShown }

    /** The shown text field whose hint is [hint], or whose id is [id]. */
    fun field(hint: String? = null, id: Int = 0): EditText =
        views().filterIsInstance<EditText>().last { it.isShown && (it.hint?.toString() == hint || (id != 0 && it.id == id)) }

    fun type(value: String, hint: String? = null, id: Int = 0) {
        field(hint, id).setText(value)
        ComposeFinder.idle()
    }
}
