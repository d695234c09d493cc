package com.belmeza.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Compose semantics helpers for Robolectric (no compose ui-test here). */
object ComposeFinder {
    fun windows(): List<View> = android.view.WindowManagerGlobal.getInstance().windowViews.toList()

    private fun roots(view: View): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun walk(x: View) {
            if (x is ViewRootForTest) out += x
            if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i))
        }
        walk(view)
        return out
    }

    private fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> =
        windows().flatMap { w -> roots(w).flatMap { r -> r.semanticsOwner.getAllSemanticsNodes(true).map { r to it } } }

    fun texts(): List<String> = nodes().flatMap { (_, n) ->
        (n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun clickText(text: String) {
        val (root, node) = nodes().lastOrNull { (_, n) -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
            ?: error("no node with text '$text' in ${texts()}")
        val bounds = node.boundsInWindow
        val loc = IntArray(2).also { root.view.getLocationInWindow(it) }
        val x = bounds.center.x - loc[0]
        val y = bounds.center.y - loc[1]
        val t = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
        val up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0)
        root.view.dispatchTouchEvent(down); idle(60); root.view.dispatchTouchEvent(up)
        down.recycle(); up.recycle()
        idle()
    }

    /** Runs due main-looper tasks one by one for [ms] of the virtual clock (idle() never returns with a popup open). */
    fun idle(ms: Long = 200) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        var n = 0
        while (n++ < 20000) {
            val next = looper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > end) break
            looper.runOneTask()
        }
        if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
    }

    fun screenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
