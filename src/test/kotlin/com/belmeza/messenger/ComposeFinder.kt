package com.belmeza.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** Compose semantics helpers for Robolectric (no compose ui-test here). */
object ComposeFinder {
    /**
     * Every attached window's root view, so dialogs and popups are searched too.
     */
    fun windows(): List<View> = android.view.WindowManagerGlobal.getInstance().windowViews.toList()

    private fun roots(view: View): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun walk(x: View) {
            // The walk goes on into children, so Compose hosts nested in views are found.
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

    /** Clicks the node showing [text] through its click action, as accessibility services do. */
    fun clickText(text: String) {
        // The last match wins, which favours the most recently added window.
        val (_, node) = nodes().lastOrNull { (_, n) ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true && SemanticsActions.OnClick in n.config
        } ?: error("no clickable node with text '$text' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the node described as [description], such as an icon button. */
    fun clickDescription(description: String) {
        val (_, node) = nodes().lastOrNull { (_, n) ->
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true && SemanticsActions.OnClick in n.config
        } ?: error("no clickable node described as '$description'")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the last checkbox or switch on screen. */
    fun clickToggle() {
        val (_, node) = nodes().last { (_, n) -> SemanticsProperties.ToggleableState in n.config && SemanticsActions.OnClick in n.config }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the text field whose label is [label]. */
    fun typeInto(label: String, value: String) {
        val (_, node) = nodes().lastOrNull { (_, n) ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true && SemanticsActions.SetText in n.config
        } ?: error("no text field '$label' in ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Idles the main looper, in steps of real time for background work, until [condition] holds. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The timeout runs on wall time, because idle() moves the virtual clock on its own.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) {
                "timed out waiting for $what; on screen: ${texts()}; views: ${ViewFinder.shownTexts()}; latest toast: ${ShadowToast.getTextOfLatestToast()}"
            }
            tick()
        }
    }

    /** One step of a wait: a little real time for the other threads, then the looper and a frame. */
    fun tick() {
        // Real time lets background threads make progress between looper runs.
        Thread.sleep(20)
        idle(100)
        ViewFinder.frame()
    }

    fun waitForText(text: String) = waitFor("'$text'") { text in texts() }

    fun waitForToast(text: String) =
        waitFor("toast '$text'") { ShadowToast.getTextOfLatestToast() == text }

    /** Runs due main-looper tasks one by one for [ms] of the virtual clock (idle() never returns with a popup open). */
    fun idle(ms: Long = 200) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        var n = 0
        // The cap stops a task that keeps reposting itself from spinning forever.
        while (n++ < 20000) {
            val next = looper.nextScheduledTaskTime.toMillis()
            // A value of 0 means the queue is empty.
            if (next == 0L || next > end) break
            looper.runOneTask()
        }
        // Moving the clock to the end makes timed work due within [ms] runnable on the next step.
        if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
    }

    fun screenshot(view: View, file: File) {
        // At least 1x1, since a view that has not been laid out has zero size and createBitmap
        // rejects that.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
