/*
 * Drives the media gallery from a received message and checks its rules directly. The first test
 * signs in, has a peer send a photo and a video, opens the chat and takes the gallery through
 * zoom, save, swipe-to-close, a failed video page and back. Saves land in an in-memory MediaStore
 * provider. The other tests call the transform, gesture-owner, dismiss, tap-toggle and loading
 * functions with fixed numbers, so each expected value can be traced by hand. The provider's rows
 * sit in a companion list that the end-to-end test clears before registering the provider.
 */
package com.belmeza.messenger

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.belmeza.messenger.Accounts.Peer
import com.belmeza.messenger.Accounts.signIn
import com.belmeza.messenger.Accounts.start
import com.belmeza.messenger.ui.media.ImageGestureLifetime
import com.belmeza.messenger.ui.media.MediaGalleryItem
import com.belmeza.messenger.ui.media.MediaGestureOwner
import com.belmeza.messenger.ui.media.MediaImageTransform
import com.belmeza.messenger.ui.media.MediaLoadState
import com.belmeza.messenger.ui.media.ensureLoaded
import com.belmeza.messenger.ui.media.ensurePageLoaded
import com.belmeza.messenger.ui.media.mediaGestureOwner
import com.belmeza.messenger.ui.media.shouldDismissMedia
import com.belmeza.messenger.ui.media.toggle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Issue 17's media gallery: a received photo opens in it from the chat; the rules of its zoom, pan, dismiss and loading. */
@RunWith(AppHostRunner::class)
class MediaGalleryTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)

    /** The system's MediaStore as far as a gallery save uses it: rows with a name, a folder, a pending flag and bytes. */
    class TestMediaStore : ContentProvider() {
        // One inserted item. pending is var because update rewrites it after the bytes are
        // written.
        class Row(val name: String?, val folder: String?, var pending: Int, val file: File)
        // Shared by every provider instance and read back by the test. It keeps its rows between
        // tests unless cleared.
        companion object { val rows = mutableListOf<Row>() }

        // Row ids are one-based list positions, so id 1 is rows[0]. An id past the list throws.
        private fun row(uri: Uri) = rows[ContentUris.parseId(uri).toInt() - 1]
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.IS_PENDING)).apply {
                // A row matches only when its name and folder equal the first two selection
                // arguments. Each match reports its one-based id and its pending flag.
                rows.forEachIndexed { i, r -> if (r.name == args?.get(0) && r.folder == args?.get(1)) addRow(arrayOf(i + 1L, r.pending)) }
            }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Each insert gets its own temp file in the cache directory. openFile later hands that
            // file out, and the test reads it back.
            val file = File.createTempFile("media", ".bin", context!!.cacheDir)
            rows += Row(values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH), values.getAsInteger(MediaStore.MediaColumns.IS_PENDING), file)
            // The id is the list size after adding, so the first insert returns id 1, which row()
            // maps back to rows[0].
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(row(uri).file, ParcelFileDescriptor.parseMode(mode))
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            // Only the pending flag is kept. Every call reports one row changed.
            row(uri).pending = values!!.getAsInteger(MediaStore.MediaColumns.IS_PENDING)
            return 1
        }
        // Deletes are ignored and report zero rows.
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * An 80 x 40 solid blue bitmap, compressed to PNG at quality 100. The same byte array is later
     * compared with the saved file.
     */
    private fun png(): ByteArray = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        .let { ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) }.toByteArray() }

    @Test
    fun aReceivedPhotoOpensInTheGalleryZoomsSavesAndSwipesClosedAndAVideoEndsInItsErrorPage() {
        // Clears rows left by an earlier run, so that single() below sees only this test's save.
        TestMediaStore.rows.clear()
        // Registers the provider under MediaStore's authority, so the app's save reaches it.
        Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        val photo = png()
        ann.sendFile(chat, "beach.png", "image/png", photo)
        ann.sendFile(chat, "clip.mp4", "video/mp4", byteArrayOf(0, 0, 0, 24) + "ftypmp42".toByteArray() + ByteArray(64))
        start()
        ViewFinder.click("Ann")
        // A tap downloads the photo and opens the gallery over the chat's two media, at the photo.
        ViewFinder.click("beach.png")
        // Position 1 of 2: the photo is the first of the chat's two media.
        ComposeFinder.waitForText(app.getString(R.string.media_image_count, 1, 2))
        assertTrue(ComposeFinder.texts().containsAll(listOf("beach.png", text(R.string.save))))
        // Once the photo is decoded, the zoom button zooms and resets it.
        ComposeFinder.waitFor("the decoded photo's zoom") {
            // A failed click is swallowed and retried inside the wait, since the zoom button may
            // not work before decoding ends. The wait ends once the reset label shows.
            runCatching { ComposeFinder.clickText(text(R.string.media_image_zoom)) }
            text(R.string.media_image_reset) in ComposeFinder.texts()
        }
        ComposeFinder.clickText(text(R.string.media_image_reset))
        ComposeFinder.waitForText(text(R.string.media_image_zoom))
        // Save puts the photo into the shared gallery.
        ComposeFinder.clickText(text(R.string.save))
        ComposeFinder.waitForToast(text(R.string.attachment_saved))
        // single() also asserts that exactly one insert happened.
        val saved = TestMediaStore.rows.single()
        assertEquals("Pictures/Native Messenger/", saved.folder)
        // A pending flag back at 0 shows the save cleared it through update after writing the
        // bytes.
        assertEquals(0, saved.pending)
        assertTrue(saved.file.readBytes().contentEquals(photo))
        // A downward swipe on the photo closes the gallery.
        swipeDown(ComposeFinder.windows().last())
        ComposeFinder.waitFor("the gallery closed") { "beach.png" !in ComposeFinder.texts() }
        // The video opens at its page; its bytes don't decode here, so the page ends in its error state.
        ViewFinder.click("clip.mp4")
        ComposeFinder.waitForText(app.getString(R.string.media_image_count, 2, 2))
        ComposeFinder.waitForText(text(R.string.media_image_load_error))
        // Back closes the gallery, leaving the chat.
        ComposeFinder.clickDescription(text(R.string.back))
        ComposeFinder.waitFor("the gallery closed") { "clip.mp4" !in ComposeFinder.texts() }
        ViewFinder.waitFor("clip.mp4")
    }

    private fun swipeDown(window: View) {
        val (x, y) = window.width / 2f to window.height / 2f
        val start = SystemClock.uptimeMillis()
        // Step n is n × 16 ms after the down event and n × 40 px below the window's centre.
        fun touch(action: Int, step: Int) = MotionEvent.obtain(start, start + step * 16L, action, x, y + step * 40f, 0)
            .also { window.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        // Ten moves carry the finger 400 px down over 160 ms. The up event comes at the last
        // move's point.
        touch(MotionEvent.ACTION_UP, 10)
        // Lets the UI handle the events before the caller checks the result.
        ComposeFinder.idle()
    }

    @Test
    fun zoomAndPanStayWithinTheImageBounds() {
        val start = MediaImageTransform()
        // A 2:1 image in a 1000 x 1000 view fits as 1000 x 500.
        fun zoom(from: MediaImageTransform, factor: Float, panX: Float = 0f, panY: Float = 0f) =
            from.transform(factor, panX, panY, 0f, 0f, 1000f, 1000f, 2f)
        // The scale is capped at 4: asking for 10x gives 4x.
        assertEquals(4f, zoom(start, 10f).scale)
        // A factor that takes the scale below 1 returns the identity, dropping the pan as well.
        assertEquals(start, zoom(start, 0.2f, panX = 300f))
        assertEquals(start, zoom(start, Float.NaN))
        assertEquals(start, zoom(start, 0f))
        // At 2x the width overflows by 1000 (pan room 500 each way); the height fills exactly, so no vertical pan.
        val panned = zoom(start, 2f, panX = 900f, panY = 900f)
        // A panX of 900 is clamped to the 500 px of room.
        assertEquals(MediaImageTransform(2f, 500f, 0f), panned)
        // From x 500, a further -2000 would reach -1500, so it is clamped to -500.
        assertEquals(MediaImageTransform(2f, -500f, 0f), zoom(panned, 1f, panX = -2000f))
        // At 4x the height overflows by 1000 too.
        assertEquals(MediaImageTransform(4f, 1500f, 500f), zoom(start, 4f, panX = 9000f, panY = 9000f))
        // A zoom about a point off the centre moves the image so that point stays put.
        assertEquals(-250f, start.transform(2f, 0f, 0f, 250f, 0f, 1000f, 1000f, 2f).x)
        // Unknown bounds reset to the identity.
        assertEquals(start, MediaImageTransform(3f, 100f, 100f).constrained(0f, 1000f, 2f))
        // A NaN aspect resets in the same way.
        assertEquals(start, MediaImageTransform(3f, 100f, 100f).constrained(1000f, 1000f, Float.NaN))
    }

    @Test
    fun gesturesGoToTheirOwnerAndADownwardDragDismissesPastTheThreshold() {
        fun owner(previous: MediaGestureOwner = MediaGestureOwner.Waiting, pointers: Int = 1, scale: Float = 1f, dx: Float = 0f, dy: Float = 0f, dismiss: Boolean = true) =
            mediaGestureOwner(previous, pointers, scale, dx, dy, 8f, dismiss)
        assertEquals(MediaGestureOwner.Waiting, owner(dx = 8f, dy = 8f))
        // A move of dx 10, dy 13 counts as downward, while dy 12 goes to the pager. The vertical
        // move must outweigh the horizontal by more than 12:10.
        assertEquals(MediaGestureOwner.Dismiss, owner(dx = 10f, dy = 13f))
        assertEquals(MediaGestureOwner.Pager, owner(dx = 10f, dy = 12f))
        assertEquals(MediaGestureOwner.Pager, owner(dy = -40f))
        assertEquals(MediaGestureOwner.Pager, owner(dy = 40f, dismiss = false))
        // A zoomed image takes even a downward drag, for panning.
        assertEquals(MediaGestureOwner.Transform, owner(dy = 40f, scale = 1.5f))
        assertEquals(MediaGestureOwner.Transform, owner(pointers = 2))
        // Once decided, ownership stays, except that a second finger turns a dismiss into a pinch.
        assertEquals(MediaGestureOwner.Pager, owner(MediaGestureOwner.Pager, pointers = 2))
        assertEquals(MediaGestureOwner.Dismiss, owner(MediaGestureOwner.Dismiss, dx = 90f))
        assertEquals(MediaGestureOwner.Transform, owner(MediaGestureOwner.Dismiss, pointers = 2))
        // The threshold: 96 dp, or 22 % of a taller viewport.
        assertFalse(shouldDismissMedia(191f, 400f, 2f))
        assertTrue(shouldDismissMedia(192f, 400f, 2f))
        // 22 % of 2000 is 440, which is above 192, so the threshold is 440.
        assertFalse(shouldDismissMedia(439f, 2000f, 2f))
        assertTrue(shouldDismissMedia(440f, 2000f, 2f))
        // With a viewport height of 0, no drag dismisses.
        assertFalse(shouldDismissMedia(500f, 0f, 2f))
    }

    @Test
    fun aTapTogglesTheZoomAndBlocksPagingOnlyWhileZoomedOnAnAttachedActivePage() {
        val image = mutableStateOf(MediaImageTransform())
        val viewport = mutableStateOf(IntSize(1000, 1000))
        val lifetime = ImageGestureLifetime()
        val blocks = mutableListOf<Boolean>()
        // Each block or release of the pager is appended to blocks.
        val blocked = mutableStateOf<(Boolean) -> Unit>({ blocks += it })
        val active = mutableStateOf(true)
        fun tap(at: Offset = Offset.Zero) = toggle(image, 1f, viewport, lifetime, blocked, active, at)
        // A tap 100 px off centre zooms 2.5x about that point: x = 100 × (1 − 2.5) = −150.
        tap(Offset(100f, 0f))
        assertEquals(MediaImageTransform(2.5f, -150f, 0f), image.value)
        tap()
        assertEquals(MediaImageTransform(), image.value)
        assertEquals(listOf(true, false), blocks)
        active.value = false
        tap()
        lifetime.attached = false
        tap()
        // Of the taps on an inactive page and on a detached lifetime, only one reports, and it
        // reports false.
        assertEquals(listOf(true, false, false), blocks)
    }

    @Test
    fun aPageLoadsOnceAndAFailureIsReportedOnceUntilRetried() = runBlocking {
        val items = listOf(MediaGalleryItem("e1", "a.png", "image/png", "", null))
        val states = mutableStateMapOf<String, MediaLoadState>()
        val errors = mutableListOf<Throwable>()
        var loads = 0
        val file = File(app.cacheDir, "a.png")
        var fail = true
        // Counts each load. It fails with "offline" until fail is cleared.
        val load: suspend (MediaGalleryItem) -> File = { loads++; if (fail) throw IOException("offline") else file }
        ensureLoaded(items, states, { _, e -> errors += e }, load, 0, false)
        ensureLoaded(items, states, { _, e -> errors += e }, load, 0, false)
        // A failed page stays Failed. Neither the repeat call nor the call at index 1 (past the
        // single item) loads again or reports the error again.
        ensureLoaded(items, states, { _, e -> errors += e }, load, 1, false)
        assertEquals(1, loads)
        assertEquals("offline", errors.single().message)
        assertTrue(states["e1"] is MediaLoadState.Failed)
        fail = false
        // ensurePageLoaded retries the failed page, and the page now ends Ready.
        ensurePageLoaded(0, items, states, { _, e -> errors += e }, load)
        assertEquals(MediaLoadState.Ready(file), states["e1"])
        assertEquals(2, loads)
    }
}
