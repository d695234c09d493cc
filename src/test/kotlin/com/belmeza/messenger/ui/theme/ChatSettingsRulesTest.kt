/*
 * Checks the chat-appearance rules in a Robolectric host. WallpaperChoice.bounded clamps intensity
 * and empties a photo value that is not a bare id. WallpaperStore crops imported photos to a
 * centred 9:16 area, decodes large files subsampled and turned upright by EXIF, shrinks further
 * for blur, and prunes old unchosen files. AppearancePreferences reaches views that observe chat
 * appearance only while they are attached. The photo tests share files under the application's
 * files directory.
 */
package com.belmeza.messenger.ui.theme

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.belmeza.messenger.AppHostRunner
import com.belmeza.messenger.ComposeFinder
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The rules under chat settings: the wallpaper's bounds, crop, sample size and rotation, and the appearance notice. */
@RunWith(AppHostRunner::class)
class ChatSettingsRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun wallpaperChoiceIsBounded() {
        // Everything but intensity falls back to the defaults: both the "sunset" value and the
        // path-like photo are dropped. The intensity of 150 is clamped to 100.
        assertEquals(WallpaperChoice(intensity = 100), WallpaperChoice("sunset", photo = "../shared_prefs/session", intensity = 150).bounded())
        assertEquals(0, WallpaperChoice(intensity = -5).bounded().intensity)
        val id = UUID.randomUUID().toString()
        // A UUID string survives as the photo id.
        assertEquals(WallpaperChoice("photo", photo = id), WallpaperChoice("photo", photo = id).bounded())
        // A value containing a slash is emptied.
        assertEquals("", WallpaperChoice("photo", photo = "a/b").bounded().photo)
    }

    @Test
    fun photosAreCroppedToTheCentreAtNineBySixteen() {
        // For 1000x1000 the 9:16 width is 1000*9/16 = 562.5, giving a 562-column strip. It sits at
        // (1000-562)/2 = 219 to 781, at full height.
        assertEquals(Rect(219, 0, 781, 1000), WallpaperStore.centeredCrop(1000, 1000))
        // A 720x1280 source is already 9:16, so it is kept whole.
        assertEquals(Rect(0, 0, 720, 1280), WallpaperStore.centeredCrop(720, 1280))
        // A 2000x1000 source keeps its full height and a 562-wide centre strip from (2000-562)/2 =
        // 719.
        assertEquals(Rect(719, 0, 1281, 1000), WallpaperStore.centeredCrop(2000, 1000))
        // A 100x1000 source keeps its full width and a height of 100*16/9, about 177 rows, from
        // 411 to 588.
        assertEquals(Rect(0, 411, 100, 588), WallpaperStore.centeredCrop(100, 1000))
    }

    @Test
    fun largePhotoIsSampledDownTurnedByExifAndBlurredBySubsampling() {
        // 2560x1440 is over the 2,000,000-pixel budget: decoded at half size, then turned upright.
        val source = File(app.filesDir, "wide.jpg")
        // The left half is red and the right half blue, so where each colour ends up shows the
        // rotation.
        val wide = Bitmap.createBitmap(2560, 1440, Bitmap.Config.ARGB_8888)
        Canvas(wide).apply {
            drawColor(Color.RED)
            drawRect(1280f, 0f, 2560f, 1440f, Paint().apply { color = Color.BLUE })
        }
        source.outputStream().use { wide.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // Only the EXIF tag asks for a quarter turn; the stored pixels stay landscape.
        ExifInterface(source.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        val store = WallpaperStore(app)
        val id = store.importPhoto(Uri.fromFile(source))
        val photo = store.bitmap(WallpaperChoice("photo", photo = id))!!
        // Half size is 1280x720, and upright that is 720x1280. This is already 9:16, so the crop
        // keeps all of it.
        assertEquals(720 to 1280, photo.width to photo.height)
        // Turned a quarter clockwise, the left (red) half is on top.
        assertTrue(Color.red(photo.getPixel(360, 100)) > 200 && Color.blue(photo.getPixel(360, 100)) < 60)
        assertTrue(Color.blue(photo.getPixel(360, 1180)) > 200 && Color.red(photo.getPixel(360, 1180)) < 60)
        val blurred = store.bitmap(WallpaperChoice("photo", photo = id, blur = true))!!
        // The blurred copy is 45x80, one sixteenth of 720x1280 on each side and still 9:16.
        assertEquals(45 to 80, blurred.width to blurred.height)
    }

    @Test
    fun pruneKeepsTheChosenAndRecentPhotos() {
        val store = WallpaperStore(app)
        val directory = File(app.filesDir, "chat-wallpapers").apply { mkdirs() }
        // Two days before now: a1 and b2 get this age, while c3 keeps its fresh modification time.
        val old = System.currentTimeMillis() - 2 * 24 * 3600_000L
        val (chosen, stale, recent) = listOf("a1", "b2", "c3").map { File(directory, "$it.jpg").apply { writeText("x") } }
        chosen.setLastModified(old)
        stale.setLastModified(old)
        // Saving a1 as the chosen photo keeps it despite its age.
        store.save(WallpaperChoice("photo", photo = "a1"))
        store.prune()
        // Only b2, which is old and not chosen, is deleted.
        assertEquals(listOf(true, false, true), listOf(chosen, stale, recent).map { it.exists() })
    }

    @Test
    fun appearanceNoticeReachesAttachedViews() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val store = AppearancePreferences(app)
        val seen = mutableListOf<MessageAppearance>()
        // The view is created but not attached yet, so the save below does not reach it.
        val view = TextView(activity).apply { observeChatAppearance { seen += it } }
        store.save(MessageAppearance(20f, 10f))
        ComposeFinder.idle()
        assertEquals(emptyList<MessageAppearance>(), seen)
        // Attached, it gets the change it missed, then each new one, sizes kept within bounds.
        activity.setContentView(view)
        store.save(MessageAppearance(30f, 2f))
        store.save(MessageAppearance(24f, 6f))
        ComposeFinder.idle()
        // The 20/10 appearance saved before attaching arrives first, then 24/6. The 30/2 save does
        // not appear in the list.
        assertEquals(listOf(MessageAppearance(20f, 10f), MessageAppearance(24f, 6f)), seen)
        // Replacing the content view detaches the TextView. The last save therefore adds nothing
        // to seen, though the store still keeps it.
        activity.setContentView(View(activity))
        store.save(MessageAppearance(14f, 18f))
        ComposeFinder.idle()
        assertEquals(2, seen.size)
        assertEquals(MessageAppearance(14f, 18f), store.load())
    }
}
