/*
 * Runs on the pre-draw pass, waits until no layout is pending, then scrolls once and reports
 * completion through the shared restored flag.
 */
package com.belmeza.messenger

import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

// Restores the list's scroll position once layout settles, relative to the saved anchor child if it is still present.
class ScrollRestoreOnPreDraw internal constructor(
    private val list: LinearLayout,
    private val scroller: ScrollView,
    private val savedAnchor: Pair<String, Int>?,
    private val savedOffset: Int,
    private val restored: Ref.BooleanRef,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // While either view still has a layout pending, another frame is requested and this frame
        // still draws. The listener stays registered to try again.
        if (list.isLayoutRequested || scroller.isLayoutRequested) {
            list.postInvalidateOnAnimation()
            return true
        }
        // The listener removes itself first, so the scroll is applied only once.
        list.viewTreeObserver.removeOnPreDrawListener(this)
        val anchorView =
            (0 until list.childCount)
                .map(list::getChildAt)
                .firstOrNull { it.tag == savedAnchor?.first }
        val nextTop =
            if (anchorView != null && savedAnchor != null) {
                // For example, an anchor now at top 340 with a saved offset of 40 scrolls to 300.
                // With no saved anchor or no matching tag, savedOffset is used.
                anchorView.top - savedAnchor.second
            } else {
                savedOffset
            }
        scroller.scrollTo(0, nextTop)
        restored.element = true
        return true
    }
}
