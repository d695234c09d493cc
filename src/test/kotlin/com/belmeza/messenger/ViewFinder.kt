package com.belmeza.messenger

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Finds the classic Views of the legacy screens and dialogs in every window. */
object ViewFinder {
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun all(): List<View> = ComposeFinder.windows().flatMap(::views)

    fun texts(): List<String> = all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    inline fun <reified T : View> first(root: View): T = views(root).filterIsInstance<T>().first()
}
