/*
 * Checks StableChatList, which keeps one view per row id in a LinearLayout and builds a row's view
 * only when the id is new or its content changed. Each row's factory records its id in created, so
 * the tests can count builds. Duplicate ids are refused, a new container gets fresh views, and
 * removing rows above the viewport moves the scroll so the first visible row stays put.
 */
package com.belmeza.messenger.ui.chatlist

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import com.belmeza.messenger.AppHostRunner
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppHostRunner::class)
class StableChatListTest {
    /**
     * Ids in the order row views were built, one entry per factory call.
     */
    private val created = mutableListOf<String>()

    /**
     * Each view is tagged with its id and made 100 px tall, which the scroll test's arithmetic
     * relies on.
     */
    private fun row(id: String, content: String = id) = StableChatList.Row(id, content) {
        created += id
        View(RuntimeEnvironment.getApplication()).apply {
            tag = id
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100)
        }
    }

    private fun tags(container: LinearLayout) = (0 until container.childCount).map { container.getChildAt(it).tag }

    @Test
    fun rowsAreKeyedByIdAndRebuiltOnlyWhenTheirContentChanges() {
        val list = StableChatList()
        val container = LinearLayout(RuntimeEnvironment.getApplication())
        list.submit(container, null, listOf(row("a"), row("b")), animations = false)
        val (a, b) = container.getChildAt(0) to container.getChildAt(1)

        // b keeps its view and moves first, a's changed content forces a rebuild, and c is new:
        // created gains a and c.
        list.submit(container, null, listOf(row("b"), row("a", "a2"), row("c")), animations = false)
        assertEquals(listOf("b", "a", "c"), tags(container))
        assertSame(b, container.getChildAt(0))
        assertNotSame(a, container.getChildAt(1))
        assertEquals(listOf("a", "b", "a", "c"), created)

        // Resubmitting identical rows builds nothing, and removing rows builds nothing either, so
        // the count stays at 4.
        list.submit(container, null, listOf(row("b"), row("a", "a2"), row("c")), animations = false)
        list.submit(container, null, listOf(row("c")), animations = false)
        assertEquals(listOf("c"), tags(container))
        assertEquals(4, created.size)
    }

    @Test
    fun duplicateIdsAreRefusedAndANewContainerStartsAfresh() {
        val list = StableChatList()
        val container = LinearLayout(RuntimeEnvironment.getApplication())
        // Two rows with id "a" are refused with IllegalArgumentException before any view is built,
        // as created shows afterwards.
        assertTrue(runCatching { list.submit(container, null, listOf(row("a"), row("a")), animations = false) }.exceptionOrNull() is IllegalArgumentException)
        list.submit(container, null, listOf(row("a")), animations = false)
        val other = LinearLayout(RuntimeEnvironment.getApplication())
        // A different container does not reuse the first container's views, so "a" is built again.
        list.submit(other, null, listOf(row("a")), animations = false)
        assertEquals(listOf("a", "a"), created)
        assertEquals(1, other.childCount)
    }

    @Test
    fun removingRowsAboveKeepsTheFirstVisibleRowInPlace() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(activity).apply { addView(container) }
        activity.setContentView(scroll, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300))
        val list = StableChatList()
        // Ten rows of 100 px in a 300 px viewport.
        list.submit(container, scroll, (0 until 10).map { row("r$it") }, animations = false)
        idle()
        // At 250, r2 (200..300) is the first row still on screen.
        scroll.scrollTo(0, 250)
        idle()
        // r2 (200..300) is the first row still on screen, 50px above the viewport's top.
        list.submit(container, scroll, (2 until 10).map { row("r$it") }, animations = false)
        idle()
        // 250 - 200 = 50, so r2 keeps its place on screen.
        assertEquals(50, scroll.scrollY)
    }

    /**
     * Runs pending main-looper work for 100 ms so layout and scroll changes take effect.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}
